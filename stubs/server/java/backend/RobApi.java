/*
 * Part of the backend stand-in: the rob endpoints.
 */
package backend;

public class RobApi {

	static void register(Server server) {
	}
}

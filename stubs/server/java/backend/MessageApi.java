/*
 * Part of the backend stand-in: the message endpoints.
 */
package backend;

public class MessageApi {

	static void register(Server server) {
	}
}

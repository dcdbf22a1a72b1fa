/*
 * Part of the backend stand-in: the browse endpoints.
 */
package backend;

public class BrowseApi {

	static void register(Server server) {
	}
}

/*
 * Part of the backend stand-in: the account endpoints.
 */
package backend;

public class AccountApi {

	static void register(Server server) {
	}
}

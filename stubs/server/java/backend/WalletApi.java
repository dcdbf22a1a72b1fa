/*
 * Part of the backend stand-in: the wallet endpoints.
 */
package backend;

public class WalletApi {

	static void register(Server server) {
	}
}

/*
 * Part of the backend stand-in: the trade endpoints.
 */
package backend;

public class TradeApi {

	static void register(Server server) {
	}
}

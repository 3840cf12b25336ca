/*
 * Callback set for traffic byte counts, connection changes, log messages and renewed tokens.
 */
package ip.alexe.phantomtunnel.mobile;

public interface EventListener extends TokenRenewalListener {
	void onBytes(long bytesIn, long bytesOut);

	void onConnected();

	void onDisconnected();

	void onLog(String message);

	@Override
	void onTokenRenewed(String token);
}

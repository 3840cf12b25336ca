/*
 * Single-method callback receiving a renewed token string, also extended by EventListener.
 */
package ip.alexe.phantomtunnel.mobile;

public interface TokenRenewalListener {
	void onTokenRenewed(String token);
}

/*
 * Single-method callback that receives a host string through onBypassLearned.
 */
package ip.alexe.phantomtunnel.mobile;

public interface BypassListener {
	void onBypassLearned(String host);
}

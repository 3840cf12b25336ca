/*
 * Single-method callback that takes an address string and returns an int.
 */
package ip.alexe.phantomtunnel.mobile;

public interface SocketDialer {
	int dialTCP(String address);
}

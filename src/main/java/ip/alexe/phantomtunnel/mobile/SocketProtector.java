/*
 * Single-method callback taking an int fd and reporting a boolean result.
 */
package ip.alexe.phantomtunnel.mobile;

public interface SocketProtector {
	boolean protect(int fd);
}

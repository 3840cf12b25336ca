// Raw descriptor I/O for the gojni stand-in (libgojni.so): the TUN fd, detached dialer fds and
// own sockets that can be protected before they connect.
package gojni;

import ip.alexe.phantomtunnel.mobile.SocketProtector;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

final class Fd {
	static {
		go.Seq.touch();
	}

	static native int socket(boolean v6);
	static native int connect(int fd, byte[] addr, int port);
	static native int read(int fd, byte[] b, int off, int len, int timeoutMs);
	static native int write(int fd, byte[] b, int off, int len);
	static native void close(int fd);
	/** Ends both directions of a socket; a reader blocked on it sees end of stream. */
	static native void shutdown(int fd);

	/** Connected TCP socket to "host:port", handed to p (when given) before it connects. */
	static int dial(String hostPort, SocketProtector p) throws Exception {
		int i = hostPort.lastIndexOf(':');
		if (i < 0) throw new Exception("bad address " + hostPort);
		byte[] a = InetAddress.getByName(hostPort.substring(0, i).replaceAll("^\\[|\\]$", "")).getAddress();
		int fd = socket(a.length == 16);
		if (fd < 0) throw new Exception("socket failed");
		if (p != null) p.protect(fd);
		int r = connect(fd, a, Integer.parseInt(hostPort.substring(i + 1)));
		if (r != 0) {
			close(fd);
			throw new Exception("dial " + hostPort + ": errno " + -r);
		}
		return fd;
	}

	static final class In extends InputStream {
		private final int fd;
		/** Epoch ms after which a read times out; 0 for none. */
		volatile long deadline;

		In(int fd) {
			this.fd = fd;
		}

		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			return read(b, 0, 1) < 0 ? -1 : b[0] & 255;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int n;
			while ((n = Fd.read(fd, b, off, len, 500)) == 0) {
				if (deadline > 0 && System.currentTimeMillis() > deadline) throw new SocketTimeoutException("read timed out");
			}
			return n;
		}
	}

	static OutputStream out(int fd) {
		return new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] {(byte) b}, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				if (Fd.write(fd, b, off, len) < 0) throw new IOException("write failed");
			}
		};
	}
}

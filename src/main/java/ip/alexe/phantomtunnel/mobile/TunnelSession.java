/*
 * Java handle for a Go-side tunnel session: the constructor passes a Config and four callback
 * objects (packet handler, socket protector, socket dialer, token listener) to native
 * __NewTunnelSession and records the returned refnum with go.Seq.trackGoRef. Every other public
 * method is a native call on that session, covering setup, packet exchange, token updates and
 * status queries, several of which return JSON text. The only field is refnum, so equals treats
 * any two sessions as equal and hashCode is always 1.
 */
package ip.alexe.phantomtunnel.mobile;

public final class TunnelSession implements go.Seq.Proxy {
	static {
		Mobile.touch();
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof TunnelSession)) {
			return false;
		}
		TunnelSession that = (TunnelSession) o;
		return true;
	}

	@Override
	public int hashCode() {
		return java.util.Arrays.hashCode(new Object[] {
		});
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("TunnelSession").append("{");
		return b.append("}").toString();
	}

	public TunnelSession(Config config, PacketHandler packetHandler, SocketProtector socketProtector, SocketDialer socketDialer, TokenRenewalListener tokenListener) {
		this.refnum = __NewTunnelSession(config, packetHandler, socketProtector, socketDialer, tokenListener);
		go.Seq.trackGoRef(refnum, this);
	}

	private static native int __NewTunnelSession(Config config, PacketHandler packetHandler, SocketProtector socketProtector, SocketDialer socketDialer, TokenRenewalListener tokenListener);

	public native VPNAssignment connect();

	public native void startRelayFd(int fd);

	public native void sendPacket(byte[] packet);

	public native void startReceive();

	public native void setBypassListener(BypassListener listener);

	public native void disconnect();

	public native void updateToken(String token);

	public native boolean hotspotProxyRunning();

	public native String hotspotProxyError();

	public native long hotspotProxyConns();

	public native String usageJSON();

	public native String peersJSON();

	public native String directJSON();

	public native String checkSitesJSON(String hostsJSON);

	public native double rttMs();

	public native long bytesOut();

	public native long bytesIn();

	public native String endReason();

	private final int refnum;

	@Override
	public final int incRefnum() {
		go.Seq.incGoRef(refnum, this);
		return refnum;
	}

	/**
	 * Wraps an existing Go-side session by refnum instead of creating one through
	 * __NewTunnelSession.
	 */
	public TunnelSession(int refnum) {
		this.refnum = refnum;
		go.Seq.trackGoRef(refnum, this);
	}
}

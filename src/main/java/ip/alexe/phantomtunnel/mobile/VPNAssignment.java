package ip.alexe.phantomtunnel.mobile;

/**
 * Java proxy for the Go-side address assignment that TunnelSession.connect returns. Its only Java
 * field is refnum; every getter and setter is a native call.
 */
public final class VPNAssignment implements go.Seq.Proxy {
	static {
		Mobile.touch();
	}

	public VPNAssignment() {
		this.refnum = __New();
		go.Seq.trackGoRef(refnum, this);
	}

	private static native int __New();

	/** Client address with prefix length, "a.b.c.d/len". */
	public final native String getAddress();
	public final native void setAddress(String v);

	public final native String getGateway();
	public final native void setGateway(String v);

	/** "netId=addr,netId=addr" for the extra overlay networks. */
	public final native String getExtraAddrs();
	public final native void setExtraAddrs(String v);

	public final native String getControlIP();
	public final native void setControlIP(String v);

	public final native String getDNS();
	public final native void setDNS(String v);

	public final native long getMTU();
	public final native void setMTU(long v);

	public VPNAssignment(int refnum) {
		this.refnum = refnum;
		go.Seq.trackGoRef(refnum, this);
	}

	private final int refnum;

	@Override
	public final int incRefnum() {
		go.Seq.incGoRef(refnum, this);
		return refnum;
	}
}

/*
 * Java handle for a Go-side client object: the constructor passes a Config and an EventListener to
 * native __NewClient, keeps the returned refnum, and registers itself with go.Seq.trackGoRef.
 * Every other public method is a native call on that object, covering starting, stopping,
 * connection state, token updates and byte counters.
 */
package ip.alexe.phantomtunnel.mobile;

public final class Client implements go.Seq.Proxy {
	static {
		Mobile.touch();
	}

	/**
	 * With no Java fields to compare, any two Client instances are equal, which matches hashCode
	 * returning the constant 1 that Arrays.hashCode gives for an empty array.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof Client)) {
			return false;
		}
		Client that = (Client) o;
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
		b.append("Client").append("{");
		return b.append("}").toString();
	}

	public Client(Config config, EventListener listener) {
		this.refnum = __NewClient(config, listener);
		go.Seq.trackGoRef(refnum, this);
	}

	private static native int __NewClient(Config config, EventListener listener);

	public native void start();

	public native void stop();

	public native boolean isConnected();

	public native void updateToken(String token);

	public native long bytesOut();

	public native long bytesIn();

	private final int refnum;

	@Override
	public final int incRefnum() {
		go.Seq.incGoRef(refnum, this);
		return refnum;
	}

	/**
	 * Wraps an existing Go-side client by refnum instead of calling __NewClient.
	 */
	public Client(int refnum) {
		this.refnum = refnum;
		go.Seq.trackGoRef(refnum, this);
	}
}

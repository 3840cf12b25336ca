package ip.alexe.phantomtunnel.mobile;

/**
 * Java proxy for the Go package's functions. Loading this class loads the native library; every
 * function is a native call.
 */
public abstract class Mobile {
	static {
		go.Seq.touch();
		_init();
	}

	private Mobile() {}

	/** Forces the static setup above; the proxies call it before their first native call. */
	public static void touch() {}

	private static native void _init();

	public static native String authBootstrap(Config cfg, String requestJSON) throws Exception;

	public static native String devicePublicKey(String keyHex);

	public static native String fetchBootstrap(String name, String resolver, String pubKeyHex, long timeoutSec) throws Exception;

	public static native String fetchBootstrapDoH(String name, String dohEndpoint, String pubKeyHex, long timeoutSec) throws Exception;

	public static native String fetchServers(String apiURL, String transport) throws Exception;

	public static native String generateIdentityKey();

	public static native String identityAddress(String keyHex);

	public static native String signDeviceHeader(String keyHex, String method, String host, String pathQuery, long unixTs, String bodyHex);

	public static native String signEnrollProof(String keyHex, long ts);

	public static native String signPairProof(String keyHex, long ts);

	public static native String signSelfRevoke(String keyHex);

	public static native String verifyBootstrap(String signedText, String pubKeyHex) throws Exception;
}

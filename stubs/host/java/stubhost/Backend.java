// Runs the backend stand-in (stubs/server) for tests and the start command: one server per
// class loader (Robolectric's sandbox is shared by the tests of one JVM), started lazily on free ports.
package stubhost;

import stubserver.BackendServer;

public final class Backend {
    private static BackendServer server;

    private Backend() {}

    /** The running server; the first call starts it (TLS key from -Dphantom.stub.keystore) and points
     *  the native tunnel stand-in at its outside port. */
    public static synchronized BackendServer server() {
        if (server == null) try {
            BackendServer.Options o = new BackendServer.Options();
            o.keystore = System.getProperty("phantom.stub.keystore", "target/stub-tls/server.p12");
            o.storepass = "phantom";
            server = BackendServer.start(o);
            System.setProperty("phantom.stub.outside", "127.0.0.1:" + server.outsidePort);
        } catch (Exception e) { throw new IllegalStateException("backend stand-in did not start", e); }
        return server;
    }

    public static String tunnelAddress() { return "127.0.0.1:" + server().tunnelPort; }
    public static int authPort() { return server().authPort; }
    public static int outsidePort() { return server().outsidePort; }
}

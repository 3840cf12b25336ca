// Stands in for the device's VPN interface (VpnService.Builder.establish gives a TUN descriptor: here one
// end of a local TCP pair, the other end kept in VpnHost.tun for tests), raw socket descriptors
// (ParcelFileDescriptor.fromSocket/detachFd) and per-network DNS (Network.getByName/getAllByName).
package stubhost;

import android.net.Network;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

public final class VpnHost {
    /** The far end of the last established TUN (each write = packets to the app, reads = packets from it). */
    public static volatile Socket tun;
    public static volatile String address;
    public static final List<String> routes = new ArrayList<>(), disallowed = new ArrayList<>();

    private VpnHost() {}

    /** A raw descriptor connected to [to], made by the native stand-in (gojni.Fd). */
    static int rawConnect(InetSocketAddress to) throws Exception {
        Class<?> fd = Class.forName("gojni.Fd");
        Method socket = fd.getDeclaredMethod("socket", boolean.class), connect = fd.getDeclaredMethod("connect", int.class, byte[].class, int.class);
        socket.setAccessible(true);
        connect.setAccessible(true);
        byte[] a = to.getAddress().getAddress();
        int f = (Integer) socket.invoke(null, a.length == 16);
        if ((Integer) connect.invoke(null, f, a, to.getPort()) != 0) throw new IllegalStateException("connect " + to);
        return f;
    }

    /** A descriptor object whose detachFd() hands over [raw]. */
    static ParcelFileDescriptor wrap(int raw) throws Exception {
        File f = File.createTempFile("rawfd", null);
        f.deleteOnExit();
        ParcelFileDescriptor p = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_WRITE);
        ((Pfd) Shadow.extract(p)).raw = raw;
        return p;
    }

    @Implements(VpnService.Builder.class)
    public static class Builder {
        @RealObject VpnService.Builder real;

        @Implementation protected VpnService.Builder addAddress(String a, int prefix) {
            address = a + "/" + prefix;
            synchronized (routes) { routes.clear(); disallowed.clear(); }
            return real;
        }

        @Implementation protected VpnService.Builder addRoute(String a, int prefix) {
            synchronized (routes) { routes.add(a + "/" + prefix); }
            return real;
        }

        @Implementation protected VpnService.Builder addDnsServer(String a) { return real; }

        @Implementation protected VpnService.Builder addDisallowedApplication(String pkg) {
            synchronized (routes) { disallowed.add(pkg); }
            return real;
        }

        @Implementation protected ParcelFileDescriptor establish() throws Exception {
            try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                int raw = rawConnect((InetSocketAddress) ss.getLocalSocketAddress());
                tun = ss.accept();
                return wrap(raw);
            }
        }
    }

    @Implements(ParcelFileDescriptor.class)
    public static class Pfd extends ShadowParcelFileDescriptor {
        @RealObject ParcelFileDescriptor self;
        int raw = -1;

        /** A second connection to the socket's peer stands in for the dup of its descriptor. */
        @Implementation protected static ParcelFileDescriptor fromSocket(Socket s) throws Exception {
            return wrap(rawConnect((InetSocketAddress) s.getRemoteSocketAddress()));
        }

        @Implementation protected int detachFd() {
            if (raw < 0) return reflector(PfdReflector.class, self).detachFd();
            int r = raw;
            raw = -1;
            return r;
        }
    }

    @ForType(ParcelFileDescriptor.class)
    interface PfdReflector {
        @Direct int detachFd();
    }

    @Implements(Network.class)
    public static class Net extends ShadowNetwork {
        @Implementation protected InetAddress getByName(String host) throws Exception { return InetAddress.getByName(host); }

        @Implementation protected InetAddress[] getAllByName(String host) throws Exception { return InetAddress.getAllByName(host); }
    }
}

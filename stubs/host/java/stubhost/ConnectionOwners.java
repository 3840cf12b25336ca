// Stands in for the device's connection owner lookup (ConnectivityManager.getConnectionOwnerUid, which asks the
// kernel's socket table): a table of which uid holds which protocol and local address/port, filled by whatever
// plays the device's apps (own); an unknown flow answers INVALID_UID, as Android does.
package stubhost;

import android.net.ConnectivityManager;
import android.os.Process;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

@Implements(ConnectivityManager.class)
public class ConnectionOwners extends ShadowConnectivityManager {
    private static final Map<List<Object>, Integer> OWNERS = new ConcurrentHashMap<>();

    /** [uid] holds the socket of [protocol] (IPPROTO_TCP/UDP) bound to [local]. */
    public static void own(int uid, int protocol, InetSocketAddress local) {
        OWNERS.put(List.of(protocol, local), uid);
    }

    @Implementation(minSdk = 29)
    protected int getConnectionOwnerUid(int protocol, InetSocketAddress local, InetSocketAddress remote) {
        return OWNERS.getOrDefault(List.of(protocol, local), Process.INVALID_UID);
    }
}

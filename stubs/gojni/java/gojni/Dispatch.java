// Java half of the stand-in for the Go library libgojni.so: gojni.c hands every native method of
// the mobile/ proxies here as ("Class.method", this, boxed args); Go objects live in a refnum table.
package gojni;

import ip.alexe.phantomtunnel.mobile.BypassListener;
import ip.alexe.phantomtunnel.mobile.EventListener;
import ip.alexe.phantomtunnel.mobile.PacketHandler;
import ip.alexe.phantomtunnel.mobile.SocketDialer;
import ip.alexe.phantomtunnel.mobile.SocketProtector;
import ip.alexe.phantomtunnel.mobile.TokenRenewalListener;
import ip.alexe.phantomtunnel.mobile.VPNAssignment;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Routes each native call of the proxies by splitting its name into class and method, after
 * turning "_1" back into "_". Go objects live in a refnum table: ref stores an object under the
 * next counter value, obj finds it through the proxy's incRefnum, and the Seq case removes the
 * entry keyed by its first argument. Config and VPNAssignment getters and setters go to a Struct
 * field named after "get" or "set". Client and TunnelSession wrap a Session. Mobile calls go to
 * Keys, Outside or Session.auth, and unknown names throw UnsupportedOperationException.
 */
public final class Dispatch {
	private static final Map<Integer, Object> refs = new ConcurrentHashMap<>();
	private static final AtomicInteger next = new AtomicInteger(1);

	/** A Go struct (Config, VPNAssignment): its exported fields by name, Go zero values by default. */
	static final class Struct {
		private static final Set<String> BOOLS = Set.of("KeyFirst", "TLS", "TLSSkipVerify", "BlockTrackers", "PowerSave", "ServerAddressFresh");
		private final Map<String, Object> f = new ConcurrentHashMap<>();

		Object get(String k) {
			return f.getOrDefault(k, BOOLS.contains(k) ? (Object) false : k.equals("HotspotProxyPort") || k.equals("MTU") ? (Object) 0L : "");
		}

		void set(String k, Object v) {
			f.put(k, v == null ? "" : v);
		}

		String s(String k) {
			return (String) get(k);
		}

		boolean b(String k) {
			return (Boolean) get(k);
		}

		long n(String k) {
			return (Long) get(k);
		}
	}

	static int ref(Object o) {
		int r = next.getAndIncrement();
		refs.put(r, o);
		return r;
	}

	private static Object obj(Object proxy) {
		return refs.get(((go.Seq.Proxy) proxy).incRefnum());
	}

	public static Object call(String name, Object self, Object[] a) throws Exception {
		name = name.replace("_1", "_"); // JNI escapes '_' as "_1"
		String cls = name.substring(0, name.indexOf('.')), m = name.substring(cls.length() + 1);
		switch (cls) {
		case "Seq":
			refs.remove(a[0]);
			return null;
		case "Config":
		case "VPNAssignment":
			if (m.equals("__New")) return ref(new Struct());
			if (m.startsWith("get")) return ((Struct) obj(self)).get(m.substring(3));
			((Struct) obj(self)).set(m.substring(3), a[0]);
			return null;
		case "Mobile":
			return mobile(m, a);
		case "Client":
			if (m.equals("__NewClient")) return ref(new Session((Struct) obj(a[0]), null, null, null, (EventListener) a[1]));
			Session c = (Session) obj(self);
			EventListener l = (EventListener) c.tl;
			switch (m) {
			case "start":
				c.connect();
				if (l != null) l.onConnected();
				return null;
			case "stop":
				c.disconnect();
				if (l != null) l.onDisconnected();
				return null;
			case "isConnected":
				return c.connected();
			default:
				return session(c, m, a);
			}
		case "TunnelSession":
			if (m.equals("__NewTunnelSession")) {
				return ref(new Session((Struct) obj(a[0]), (PacketHandler) a[1], (SocketProtector) a[2], (SocketDialer) a[3], (TokenRenewalListener) a[4]));
			}
			return session((Session) obj(self), m, a);
		default:
			throw new UnsupportedOperationException(name);
		}
	}

	private static Object mobile(String m, Object[] a) throws Exception {
		String k = a.length > 0 && a[0] instanceof String ? (String) a[0] : "";
		switch (m) {
		case "_init":
			return null;
		case "generateIdentityKey":
			return Keys.generate();
		case "identityAddress":
			return Keys.address(k);
		case "devicePublicKey":
			return Keys.pub(k);
		case "signEnrollProof":
			return Keys.sign(k, "phantom-enroll\n" + a[1]);
		case "signPairProof":
			return Keys.sign(k, "phantom-pair\n" + a[1]);
		case "signSelfRevoke":
			return Keys.sign(k, "phantom-self-revoke\n" + Keys.pub(k));
		case "signDeviceHeader":
			String sig = Keys.sign(k, String.join("\n", "phantom-device", (String) a[1], (String) a[2], (String) a[3], a[4].toString(), (String) a[5]));
			return sig.isEmpty() ? "" : "pub=" + Keys.pub(k) + ";ts=" + a[4] + ";sig=" + sig;
		case "fetchServers":
			return Outside.servers(k, (String) a[1]);
		case "fetchBootstrapDoH":
			return Outside.doh(k, (String) a[1], (String) a[2], (Long) a[3]);
		case "fetchBootstrap":
			return Outside.dns(k, (String) a[1], (String) a[2], (Long) a[3]);
		case "verifyBootstrap":
			return Outside.verify(k, (String) a[1]);
		case "authBootstrap":
			return Session.auth((Struct) obj(a[0]), (String) a[1]);
		default:
			throw new UnsupportedOperationException("Mobile." + m);
		}
	}

	private static Object session(Session s, String m, Object[] a) throws Exception {
		switch (m) {
		case "connect":
			return new VPNAssignment(ref(s.connect()));
		case "startRelayFd":
			s.relayFd((Integer) a[0]);
			return null;
		case "sendPacket":
			s.outbound((byte[]) a[0]);
			return null;
		case "startReceive":
			s.receiving = true;
			return null;
		case "setBypassListener":
			s.bl = (BypassListener) a[0];
			return null;
		case "disconnect":
			s.disconnect();
			return null;
		case "updateToken":
			s.cfg.set("Token", a[0]);
			return null;
		case "hotspotProxyRunning":
			return s.socks != null && !s.socks.isClosed();
		case "hotspotProxyError":
			return s.socksErr;
		case "hotspotProxyConns":
			return s.socksConns.get();
		case "usageJSON":
			return s.usage();
		case "peersJSON":
			return s.peers();
		case "directJSON":
			return s.direct();
		case "checkSitesJSON":
			return s.check((String) a[0]);
		case "rttMs":
			return s.rtt;
		case "bytesOut":
			return s.tx.get();
		case "bytesIn":
			return s.rx.get();
		case "endReason":
			return s.endReason;
		default:
			throw new UnsupportedOperationException("TunnelSession." + m);
		}
	}
}

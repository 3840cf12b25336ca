// TunnelSession/Client stand-in of the gojni library (Go code behind libgojni.so): the tunnel port's
// newline-JSON protocol instead of REALITY/obfs/QUIC, the packet relay, usage counters from the
// relayed IP/TCP/UDP/DNS headers, and the hotspot SOCKS5 proxy.
package gojni;

import ip.alexe.phantomtunnel.mobile.BypassListener;
import ip.alexe.phantomtunnel.mobile.PacketHandler;
import ip.alexe.phantomtunnel.mobile.SocketDialer;
import ip.alexe.phantomtunnel.mobile.SocketProtector;
import ip.alexe.phantomtunnel.mobile.TokenRenewalListener;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * connect dials through the SocketDialer, or through Fd.dial with the protector. It sends a
 * "session" line, signs an optional challenge, reads the assignment into a Struct, then starts the
 * read loop, a 5-second ping loop and the SOCKS proxy. Each line is one JSON object, and send
 * serialises writes on the output stream. readLoop acts on pkt, renew, bypass, pong, checked and
 * end lines; on exit it sets endReason, shuts down and closes the fd. account counts packets in
 * both directions by flow, site and overlay peer under the flows lock, and shut runs once and
 * wakes waiting check calls.
 */
final class Session {
	final Dispatch.Struct cfg;
	final TokenRenewalListener tl;
	private final PacketHandler ph;
	private final SocketProtector prot;
	private final SocketDialer dialer;
	volatile BypassListener bl;
	volatile boolean receiving, closed;
	volatile String endReason = "", socksErr = "";
	volatile double rtt;
	volatile ServerSocket socks;
	final AtomicLong rx = new AtomicLong(), tx = new AtomicLong(), socksConns = new AtomicLong();
	private volatile int fd = -1, tun = -1;
	private OutputStream out;
	private Fd.In in;
	private int net, mask, gateway;
	private final Set<String> bypass = ConcurrentHashMap.newKeySet();
	// long[] = {bytesIn, bytesOut, lastSeen, oks, fails}
	private final Map<String, long[]> flows = new HashMap<>(), sites = new HashMap<>(), peers = new HashMap<>();
	private final Map<String, Long> direct = new HashMap<>();
	private final Map<String, String> names = new HashMap<>();
	private final Object checkLock = new Object();
	private JSONObject checked;

	Session(Dispatch.Struct cfg, PacketHandler ph, SocketProtector prot, SocketDialer dialer, TokenRenewalListener tl) {
		this.cfg = cfg;
		this.ph = ph;
		this.prot = prot;
		this.dialer = dialer;
		this.tl = tl;
	}

	/** One auth exchange on the tunnel port; the reply line, or the server's error thrown. */
	static String auth(Dispatch.Struct cfg, String request) throws Exception {
		int fd = Fd.dial(cfg.s("Server"), null);
		try {
			JSONObject reality = new JSONObject().put("pub", cfg.s("RealityPublicKey")).put("sid", cfg.s("RealityShortID"))
				.put("sni", cfg.s("RealityServerName")).put("fp", cfg.s("RealityFingerprint"));
			JSONObject hello = new JSONObject().put("op", "auth").put("transport", cfg.s("Transport")).put("obfs", cfg.s("Obfs"))
				.put("tls", cfg.b("TLS")).put("reality", reality).put("request", new JSONObject(request));
			Fd.out(fd).write((hello + "\n").getBytes(StandardCharsets.UTF_8));
			Fd.In in = new Fd.In(fd);
			in.deadline = System.currentTimeMillis() + 30000;
			String line = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).readLine();
			if (line == null) throw new Exception("connection closed");
			JSONObject r = new JSONObject(line);
			if (r.has("error")) throw new Exception(r.getString("error"));
			return line;
		} finally {
			Fd.close(fd);
		}
	}

	/** Dials, authenticates and returns the address assignment; throws the server's error text. */
	Dispatch.Struct connect() throws Exception {
		String server = cfg.s("Server");
		int f = dialer != null ? dialer.dialTCP(server) : Fd.dial(server, prot);
		if (f < 0) throw new Exception("dial " + server + " failed");
		fd = f;
		try {
			if (closed) throw new Exception("disconnected");
			out = Fd.out(f);
			in = new Fd.In(f);
			in.deadline = System.currentTimeMillis() + 30000;
			BufferedReader rd = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String dk = cfg.s("DeviceKey");
			send(new JSONObject().put("op", "session").put("key", cfg.s("Key")).put("token", cfg.s("Token"))
				.put("identity", Keys.pub(cfg.s("IdentityKey"))).put("keyFirst", cfg.b("KeyFirst")).put("devicePub", Keys.pub(dk))
				.put("networkId", cfg.s("NetworkID")).put("extraNetworkIds", cfg.s("ExtraNetworkIDs"))
				.put("deviceName", cfg.s("DeviceName")).put("appVersion", cfg.s("AppVersion"))
				.put("bypassDomains", cfg.s("BypassDomains")).put("blockTrackers", cfg.b("BlockTrackers"))
				.put("powerSave", cfg.b("PowerSave")));
			JSONObject r = read(rd);
			if (r.has("challenge")) {
				send(new JSONObject().put("sig", Keys.sign(dk, "phantom-session\n" + r.getString("challenge"))));
				r = read(rd);
			}
			if (r.has("error")) throw new Exception(r.getString("error"));
			JSONObject a = r.getJSONObject("assignment");
			Dispatch.Struct v = new Dispatch.Struct();
			v.set("Address", a.optString("address"));
			v.set("Gateway", a.optString("gateway"));
			v.set("ExtraAddrs", a.optString("extraAddrs"));
			v.set("ControlIP", a.optString("controlIP"));
			v.set("DNS", a.optString("dns"));
			v.set("MTU", a.optLong("mtu"));
			String[] cidr = a.optString("address").split("/");
			if (cidr.length == 2 && cidr[0].indexOf('.') > 0) {
				mask = -1 << (32 - Integer.parseInt(cidr[1]));
				net = ByteBuffer.wrap(InetAddress.getByName(cidr[0]).getAddress()).getInt() & mask;
			}
			gateway = a.optString("gateway").isEmpty() ? 0 : ByteBuffer.wrap(InetAddress.getByName(a.optString("gateway")).getAddress()).getInt();
			for (String d : cfg.s("BypassDomains").split("[,;\\s]+")) if (!d.isEmpty()) bypass.add(d.toLowerCase());
			in.deadline = 0;
			thread(() -> readLoop(rd));
			thread(this::pingLoop);
			startSocks();
			return v;
		} catch (Exception e) {
			shut();
			Fd.close(f);
			throw e;
		}
	}

	private static JSONObject read(BufferedReader rd) throws Exception {
		String l = rd.readLine();
		if (l == null) throw new Exception("connection closed");
		return new JSONObject(l);
	}

	private void send(JSONObject o) throws IOException {
		byte[] b = (o + "\n").getBytes(StandardCharsets.UTF_8);
		synchronized (out) {
			out.write(b, 0, b.length);
		}
	}

	private void readLoop(BufferedReader rd) {
		try {
			for (String l; (l = rd.readLine()) != null; ) {
				JSONObject o = new JSONObject(l);
				if (o.has("pkt")) {
					inbound(Base64.getDecoder().decode(o.getString("pkt")));
				} else if (o.has("renew")) {
					cfg.set("Token", o.getString("renew"));
					if (tl != null) tl.onTokenRenewed(o.getString("renew"));
				} else if (o.has("bypass")) {
					bypass.add(o.getString("bypass").toLowerCase());
					if (bl != null) bl.onBypassLearned(o.getString("bypass"));
				} else if (o.has("pong")) {
					rtt = (System.nanoTime() - o.getLong("pong")) / 1e6;
				} else if (o.has("checked")) {
					synchronized (checkLock) {
						checked = o.getJSONObject("checked");
						checkLock.notifyAll();
					}
				} else if (o.has("end")) {
					endReason = o.getString("end");
					break;
				}
			}
		} catch (Exception e) {
			// ends the session like a closed connection
		}
		if (endReason.isEmpty() && !closed) endReason = "connection closed";
		shut();
		Fd.close(fd);
		if (ph != null) ph.onDisconnected();
	}

	private void pingLoop() {
		try {
			while (!closed) {
				send(new JSONObject().put("ping", System.nanoTime()));
				Thread.sleep(5000);
			}
		} catch (Exception e) {
			// the read loop notices the broken connection
		}
	}

	/** Relays the TUN-like fd: each read is one outbound packet; inbound packets are written to it. */
	void relayFd(int t) {
		tun = t;
		thread(() -> {
			byte[] b = new byte[65535];
			for (int n; !closed && (n = Fd.read(t, b, 0, b.length, 500)) >= 0; ) if (n > 0) outbound(Arrays.copyOf(b, n));
			tun = -1;
			Fd.close(t);
		});
	}

	void outbound(byte[] p) {
		if (closed || out == null) return;
		tx.addAndGet(p.length);
		account(p, true);
		try {
			send(new JSONObject().put("pkt", Base64.getEncoder().encodeToString(p)));
		} catch (Exception e) {
			// the read loop notices the broken connection
		}
	}

	private void inbound(byte[] p) {
		rx.addAndGet(p.length);
		account(p, false);
		if (tun >= 0) Fd.write(tun, p, 0, p.length);
		else if (receiving && ph != null) ph.writePacket(p);
	}

	boolean connected() {
		return out != null && !closed;
	}

	void disconnect() {
		if (closed) return;
		try {
			if (out != null) send(new JSONObject().put("bye", true));
		} catch (Exception e) {
			// closing anyway
		}
		shut();
	}

	private synchronized void shut() {
		if (closed) return;
		closed = true;
		if (fd >= 0) Fd.shutdown(fd);
		try {
			if (socks != null) socks.close();
		} catch (IOException e) {
			// already closed
		}
		synchronized (checkLock) {
			checkLock.notifyAll();
		}
	}

	String check(String hostsJSON) throws Exception {
		synchronized (checkLock) {
			if (closed || out == null) return "{\"error\":\"not connected\",\"results\":[]}";
			JSONArray hosts = hostsJSON.trim().startsWith("[") ? new JSONArray(hostsJSON) : new JSONArray().put(hostsJSON);
			checked = null;
			send(new JSONObject().put("check", hosts));
			long end = System.currentTimeMillis() + 20000;
			while (checked == null && !closed && System.currentTimeMillis() < end) checkLock.wait(Math.max(1, end - System.currentTimeMillis()));
			return checked != null ? checked.toString() : "{\"error\":\"no answer from server\",\"results\":[]}";
		}
	}

	private void account(byte[] p, boolean up) {
		int v = p.length > 0 ? (p[0] & 255) >> 4 : 0, hl, proto;
		byte[] src, dst;
		if (v == 4 && p.length >= 20) {
			hl = (p[0] & 15) * 4;
			proto = p[9] & 255;
			src = Arrays.copyOfRange(p, 12, 16);
			dst = Arrays.copyOfRange(p, 16, 20);
		} else if (v == 6 && p.length >= 40) {
			hl = 40;
			proto = p[6] & 255;
			src = Arrays.copyOfRange(p, 8, 24);
			dst = Arrays.copyOfRange(p, 24, 40);
		} else {
			return;
		}
		byte[] rb = up ? dst : src;
		String local = ip(up ? src : dst), remote = ip(rb);
		boolean l4 = (proto == 6 || proto == 17) && p.length >= hl + 4;
		int sp = l4 ? Outside.u16(p, hl) : 0, dp = l4 ? Outside.u16(p, hl + 2) : 0;
		if (!up && proto == 17 && sp == 53 && p.length > hl + 20) learnNames(Arrays.copyOfRange(p, hl + 8, p.length));
		long now = System.currentTimeMillis();
		synchronized (flows) {
			if (l4) add(flows, proto + " " + local + " " + (up ? sp : dp) + " " + remote + " " + (up ? dp : sp), up, p.length, now);
			String host = names.getOrDefault(remote, remote);
			long[] s = add(sites, host, up, p.length, now);
			if (!up && proto == 6 && p.length >= hl + 14) {
				int f = p[hl + 13];
				if ((f & 0x12) == 0x12) s[3]++;
				else if ((f & 4) != 0) s[4]++;
			}
			for (String d : bypass) if (host.equals(d) || host.endsWith("." + d)) direct.merge(host, (long) p.length, Long::sum);
			boolean overlay = rb.length == 4 ? (ByteBuffer.wrap(rb).getInt() & mask) == net && mask != 0 && ByteBuffer.wrap(rb).getInt() != gateway
				: (rb[0] & 255) == 0xfd && (rb[1] & 255) == 0x7e;
			if (overlay) add(peers, remote, up, p.length, now);
		}
	}

	private static long[] add(Map<String, long[]> m, String k, boolean up, int n, long now) {
		long[] c = m.computeIfAbsent(k, x -> new long[5]);
		c[up ? 1 : 0] += n;
		c[2] = now;
		return c;
	}

	/** Site names from a relayed DNS answer: each A/AAAA address maps to the question name. */
	private void learnNames(byte[] dns) {
		try {
			List<byte[]> rr = new ArrayList<>();
			String q = Outside.answers(dns, 0, rr);
			synchronized (flows) {
				for (byte[] a : rr) names.put(ip(a), q);
			}
		} catch (RuntimeException e) {
			// not a DNS answer
		}
	}

	String usage() throws Exception {
		JSONArray s = new JSONArray(), f = new JSONArray();
		synchronized (flows) {
			for (Map.Entry<String, long[]> e : sites.entrySet()) {
				long[] c = e.getValue();
				s.put(new JSONObject().put("host", e.getKey()).put("bytesIn", c[0]).put("bytesOut", c[1]).put("lastSeen", c[2])
					.put("oks", c[3]).put("fails", c[4]));
			}
			for (Map.Entry<String, long[]> e : flows.entrySet()) {
				String[] k = e.getKey().split(" ");
				long[] c = e.getValue();
				f.put(new JSONObject().put("proto", Integer.parseInt(k[0])).put("localIP", k[1]).put("localPort", Integer.parseInt(k[2]))
					.put("remoteIP", k[3]).put("remotePort", Integer.parseInt(k[4])).put("bytesIn", c[0]).put("bytesOut", c[1]).put("lastSeen", c[2]));
			}
		}
		return new JSONObject().put("sites", s).put("flows", f).toString();
	}

	String peers() throws Exception {
		JSONArray a = new JSONArray();
		synchronized (flows) {
			for (Map.Entry<String, long[]> e : peers.entrySet()) {
				long[] c = e.getValue();
				a.put(new JSONObject().put("ip", e.getKey()).put("bytesIn", c[0]).put("bytesOut", c[1]).put("lastSeen", c[2]));
			}
		}
		return a.toString();
	}

	String direct() throws Exception {
		JSONObject o = new JSONObject();
		synchronized (flows) {
			for (Map.Entry<String, Long> e : direct.entrySet()) o.put(e.getKey(), e.getValue().longValue());
		}
		return o.toString();
	}

	/** LAN share: SOCKS5 CONNECT with user/password on 127.0.0.1:HotspotProxyPort. */
	private void startSocks() {
		long port = cfg.n("HotspotProxyPort");
		if (port <= 0) return;
		try {
			socks = new ServerSocket((int) port, 50, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			socksErr = String.valueOf(e.getMessage());
			return;
		}
		ServerSocket ss = socks;
		thread(() -> {
			try {
				while (true) {
					Socket c = ss.accept();
					socksConns.incrementAndGet();
					thread(() -> socks5(c));
				}
			} catch (IOException e) {
				// closed with the session
			}
		});
	}

	private void socks5(Socket c) {
		int f = -1;
		try (c) {
			DataInputStream i = new DataInputStream(c.getInputStream());
			OutputStream o = c.getOutputStream();
			String user = cfg.s("HotspotProxyUser"), pass = cfg.s("HotspotProxyPass");
			if (i.read() != 5) return;
			byte[] methods = new byte[i.read()];
			i.readFully(methods);
			byte want = (byte) (user.isEmpty() ? 0 : 2);
			boolean offered = false;
			for (byte m : methods) offered |= m == want;
			o.write(new byte[] {5, offered ? want : (byte) 0xFF});
			if (!offered) return;
			if (want == 2) {
				i.read();
				byte[] u = new byte[i.read()];
				i.readFully(u);
				byte[] pw = new byte[i.read()];
				i.readFully(pw);
				boolean ok = user.equals(new String(u, StandardCharsets.UTF_8)) && pass.equals(new String(pw, StandardCharsets.UTF_8));
				o.write(new byte[] {1, (byte) (ok ? 0 : 1)});
				if (!ok) return;
			}
			byte[] h = new byte[4];
			i.readFully(h);
			byte[] a = new byte[h[3] == 1 ? 4 : h[3] == 4 ? 16 : i.read()];
			i.readFully(a);
			String host = h[3] == 1 ? ip(a) : h[3] == 4 ? "[" + ip(a) + "]" : new String(a, StandardCharsets.UTF_8);
			int port = i.readUnsignedShort();
			byte[] reply = {5, 0, 0, 1, 0, 0, 0, 0, 0, 0};
			if (h[1] != 1) reply[1] = 7;
			else try {
				f = Fd.dial(host + ":" + port, prot);
			} catch (Exception e) {
				reply[1] = 5;
			}
			o.write(reply);
			if (f < 0) return;
			int up = f;
			Thread back = thread(() -> {
				try {
					new Fd.In(up).transferTo(o);
					c.shutdownOutput();
				} catch (IOException e) {
					// one side closed
				}
			});
			i.transferTo(Fd.out(f));
			Fd.shutdown(f);
			back.join();
		} catch (Exception e) {
			// client gone
		} finally {
			if (f >= 0) Fd.close(f);
		}
	}

	static String ip(byte[] a) {
		try {
			return InetAddress.getByAddress(a).getHostAddress();
		} catch (IOException e) {
			return "";
		}
	}

	static Thread thread(Runnable r) {
		Thread t = new Thread(r, "gojni");
		t.setDaemon(true);
		t.start();
		return t;
	}
}

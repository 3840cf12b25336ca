// Stand-in for the tunnel server behind the `server` setting: newline-delimited JSON over plain
// TCP (auth bootstrap, session with device challenge, packet frames). Answers ICMP echo and
// in-tunnel DNS (10.255.255.53) itself, relays packets between sessions, drops the rest.
package stubserver;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import stubserver.BackendServer.ApiError;
import stubserver.BackendServer.Kind;

final class Tunnel {
    static final String DNS_IP = "10.255.255.53", GATEWAY = "10.77.0.1";
    /** A fatal auth failure (the app signs out) that also says the access was revoked. */
    static final String REVOKED = "authentication rejected: access revoked";
    final int port;
    private final BackendServer s;
    private final ServerSocket server;
    private final ScheduledExecutorService monitor = Executors.newSingleThreadScheduledExecutor();

    Tunnel(BackendServer s) throws Exception {
        this.s = s;
        server = new ServerSocket();
        server.bind(new InetSocketAddress("127.0.0.1", s.opt.tunnelPort));
        port = server.getLocalPort();
        Thread t = new Thread(this::acceptLoop, "stub-tunnel");
        t.setDaemon(true);
        t.start();
        monitor.scheduleWithFixedDelay(this::sweep, 1, 1, TimeUnit.SECONDS);
    }

    void stop() {
        monitor.shutdownNow();
        try { server.close(); } catch (Exception ignored) { }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket c = server.accept();
                Thread t = new Thread(() -> serve(c), "stub-tunnel-conn");
                t.setDaemon(true);
                t.start();
            } catch (Exception e) {
                if (server.isClosed()) return;
            }
        }
    }

    private void serve(Socket c) {
        try (c) {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = c.getOutputStream();
            String line = in.readLine();
            if (line == null) return;
            JSONObject first = new JSONObject(line);
            if ("auth".equals(first.optString("op"))) {
                write(out, auth(first.optJSONObject("request")));
            } else if ("session".equals(first.optString("op"))) {
                new Session(c, in, out, first).run();
            } else {
                write(out, new JSONObject().put("error", "unknown op"));
            }
        } catch (Exception ignored) { }
    }

    static void write(OutputStream out, JSONObject o) throws Exception {
        synchronized (out) {
            out.write((o.toString() + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    /** Auth bootstrap: the same sign-in as the HTTPS paths, chosen by the request's fields. */
    private JSONObject auth(JSONObject req) throws Exception {
        try {
            if (req == null) throw new ApiError(400, "request required");
            Kind k = req.optBoolean("register") ? Kind.REGISTER : req.has("googleCredential") ? Kind.GOOGLE : Kind.LOGIN;
            String pub = null;
            if (req.optBoolean("v2")) {
                BackendServer.checkProof(req, "phantom-enroll");
                pub = req.optString("devicePub");
            }
            // Each sign-in here proves (or creates) the account: the device key moves to it. The sign-in
            // screens show a pending account's text as an error; registration reads requiresApproval.
            JSONObject r = s.signIn(k, req, pub, true);
            if (k != Kind.REGISTER && r.optBoolean("requiresApproval")) throw new ApiError(403, r.optString("message"));
            return r;
        } catch (ApiError e) {
            return new JSONObject().put("error", e.getMessage());
        }
    }

    /** Every second: renew tokens near expiry, end sessions whose access went away. */
    private void sweep() {
        for (Session x : s.sessions) {
            try {
                x.renew();
                String err = x.check();
                if (err != null) x.end(err);
            } catch (Exception ignored) { }
        }
    }

    final class Session {
        final Socket sock;
        final BufferedReader in;
        final OutputStream out;
        final JSONObject req;
        final Set<String> bypass = new HashSet<>();
        volatile String token;
        String email, addr, principalId;
        volatile boolean ended;
        long up, down;

        Session(Socket sock, BufferedReader in, OutputStream out, JSONObject req) {
            this.sock = sock; this.in = in; this.out = out; this.req = req;
            token = req.optString("token");
            for (String h : list(req.opt("bypassDomains"))) bypass.add(h.toLowerCase());
        }

        void run() throws Exception {
            String devicePub = req.optString("devicePub");
            if (!devicePub.isEmpty()) {
                String nonce = Util.randomHex(32);
                write(out, new JSONObject().put("challenge", nonce));
                String l = in.readLine();
                JSONObject ans = l == null ? new JSONObject() : new JSONObject(l);
                if (!Util.verify(devicePub, "phantom-session\n" + nonce, ans.optString("sig"))) {
                    write(out, new JSONObject().put("error", "authentication rejected"));
                    return;
                }
            }
            String err = check();
            if (err == null && s.opt.maxSessions > 0 && s.sessions.size() >= s.opt.maxSessions) err = "server full";
            if (err != null) {
                write(out, new JSONObject().put("error", err));
                return;
            }
            write(out, new JSONObject().put("assignment", assign()));
            s.sessions.add(this);
            try {
                for (String l; !ended && (l = in.readLine()) != null; ) {
                    JSONObject f = new JSONObject(l);
                    if (f.has("pkt")) packet(Base64.getDecoder().decode(f.optString("pkt")));
                    else if (f.has("check")) write(out, new JSONObject().put("checked", checked(f.optJSONArray("check"))));
                    else if (f.has("ping")) write(out, new JSONObject().put("pong", f.opt("ping")));
                    else if (f.optBoolean("bye")) break;
                }
            } finally {
                s.sessions.remove(this);
                ended = true;
                synchronized (s) {
                    JSONObject d = principalId == null ? null : s.map("devices").optJSONObject(principalId);
                    if (d != null) d.put("txBytes", d.optLong("txBytes") + up).put("rxBytes", d.optLong("rxBytes") + down)
                        .put("lastSeen", Util.now());
                    s.save();
                }
            }
        }

        /** Why this session may not run (the texts the app classifies), or null. */
        String check() throws Exception {
            synchronized (s) {
                String devicePub = req.optString("devicePub"), identity = req.optString("identity");
                JSONObject d = null, a;
                String expectedKey;
                if (!devicePub.isEmpty()) {
                    d = s.map("devices").optJSONObject(devicePub);
                    if (d == null || d.optBoolean("revoked")) return REVOKED;
                    a = s.account(d.optString("account"));
                    if (a == null) return REVOKED;
                    if ("join".equals(d.optString("kind")) && d.optLong("expiresAt") <= Util.now()) return "vpn entitlement expired";
                    expectedKey = d.optString("key", a.optString("key"));
                } else if (!token.isEmpty()) {
                    try { a = s.tokenAccount(token); } catch (ApiError e) { return "invalid or expired token"; }
                    expectedKey = a.optString("key");
                } else if (req.optBoolean("keyFirst") && !identity.isEmpty()) {
                    d = s.map("devices").optJSONObject(identity);
                    if (d == null || d.optString("account").isEmpty()) return "authentication rejected";
                    if (d.optBoolean("revoked")) return "device revoked";
                    a = s.account(d.optString("account"));
                    if (a == null) return REVOKED;
                    expectedKey = a.optString("key");
                } else {
                    return "authentication rejected";
                }
                if (!a.optBoolean("approved")) return "authentication rejected";
                boolean guest = d != null && "join".equals(d.optString("kind"));
                if (!guest && a.optLong("validUntil") > 0 && a.optLong("validUntil") <= Util.now()) return "vpn entitlement expired";
                String key = req.optString("key");
                if (!key.isEmpty() && !key.equals(expectedKey)) return "authentication rejected";
                email = a.optString("email");
                principalId = d != null ? d.optString("pub") : "acct:" + email;
                return null;
            }
        }

        private JSONObject assign() throws Exception {
            synchronized (s) {
                JSONObject addrs = s.map("addrs");
                int n = addrs.optInt(principalId);
                if (n == 0) {
                    Set<Integer> used = new HashSet<>();
                    for (java.util.Iterator<String> it = addrs.keys(); it.hasNext(); ) used.add(addrs.optInt(it.next()));
                    for (n = 2; n < 255 && used.contains(n); n++) { }
                    if (n >= 255) n = 2 + Util.RNG.nextInt(253);
                    addrs.put(principalId, n);
                    s.save();
                }
                addr = "10.77.0." + n;
                JSONObject d = s.map("devices").optJSONObject(principalId);
                JSONArray allowed = d != null && d.has("networks") ? d.optJSONArray("networks")
                    : s.account(email).optJSONArray("networks");
                List<String> extra = new ArrayList<>();
                List<String> ids = list(req.opt("extraNetworkIds"));
                ids.add(0, req.optString("networkId"));
                for (String id : ids) {
                    JSONObject net = s.map("networks").optJSONObject(id);
                    String e = id + "=10." + (net == null ? 0 : net.optInt("subnet")) + ".0." + n + "/24";
                    if (net != null && BackendServer.contains(allowed, id) && !extra.contains(e)) extra.add(e);
                }
                return new JSONObject().put("address", addr + "/24").put("gateway", GATEWAY)
                    .put("extraAddrs", String.join(",", extra)).put("controlIP", "127.0.0.1")
                    .put("dns", DNS_IP).put("mtu", 1400);
            }
        }

        void renew() throws Exception {
            if (token.isEmpty() || email == null) return;
            JSONObject t;
            synchronized (s) { t = s.map("tokens").optJSONObject(token); }
            if (t == null || t.optLong("exp") - Util.now() > Math.max(1, s.opt.tokenLifetimeSec / 3)) return;
            if (t.optLong("exp") <= Util.now()) return; // already expired: check() ends the session
            token = s.issueToken(email);
            send("renew", token);
        }

        /** Sends the one-field frame {"key":"value"}. */
        void send(String key, String value) {
            byte[] b = ("{\"" + key + "\":" + JSONObject.quote(value) + "}\n").getBytes(StandardCharsets.UTF_8);
            try {
                synchronized (out) { out.write(b); out.flush(); }
            } catch (Exception e) {
                ended = true;
            }
        }

        void end(String reason) {
            if (ended) return;
            ended = true;
            send("end", reason);
            try { sock.close(); } catch (Exception ignored) { }
        }

        void pushBypass(String host) {
            if (!ended && bypass.add(host)) send("bypass", host);
        }

        private JSONObject checked(JSONArray hosts) throws Exception {
            JSONArray res = new JSONArray();
            for (int i = 0; hosts != null && i < hosts.length(); i++) {
                String h = hosts.optString(i).trim().toLowerCase();
                String v = s.verdict(h, "");
                res.put(new JSONObject().put("host", h).put("verdict", v).put("tunnel",
                    new JSONObject().put("blocked", "neither".equals(v)).put("err", "").put("status", 0)));
            }
            return new JSONObject().put("results", res);
        }

        // ---- packets ----

        private void sendPkt(byte[] p) {
            down += p.length;
            send("pkt", Base64.getEncoder().encodeToString(p));
        }

        private void packet(byte[] p) throws Exception {
            up += p.length;
            if (p.length < 20 || (p[0] >> 4 & 0xf) != 4) return;
            int ihl = (p[0] & 0xf) * 4, total = Math.min(p.length, ((p[2] & 0xff) << 8) | (p[3] & 0xff));
            if (total < ihl + 8) return;
            String dst = InetAddress.getByAddress(java.util.Arrays.copyOfRange(p, 16, 20)).getHostAddress();
            for (Session peer : s.sessions)
                if (peer != this && dst.equals(peer.addr)) { peer.sendPkt(java.util.Arrays.copyOf(p, total)); return; }
            if (p[9] == 1 && p[ihl] == 8) {              // ICMP echo request -> echo reply
                byte[] r = java.util.Arrays.copyOf(p, total);
                System.arraycopy(p, 16, r, 12, 4);
                System.arraycopy(p, 12, r, 16, 4);
                r[8] = 64;
                r[ihl] = 0;
                r[ihl + 2] = 0; r[ihl + 3] = 0;
                put16(r, ihl + 2, csum(r, ihl, total - ihl));
                r[10] = 0; r[11] = 0;
                put16(r, 10, csum(r, 0, ihl));
                sendPkt(r);
            } else if (p[9] == 17 && dst.equals(DNS_IP) && get16(p, ihl + 2) == 53) {
                byte[] q = java.util.Arrays.copyOfRange(p, ihl + 8, total);
                byte[] a = Util.dnsAnswer(q, this::lookup);
                if (a != null) sendPkt(udp(java.util.Arrays.copyOfRange(p, 16, 20), java.util.Arrays.copyOfRange(p, 12, 16),
                    53, get16(p, ihl), a));
            }
        }

        /** In-tunnel host table: gateway, dns and the sessions' device names under ".phantom". */
        private List<Util.Rr> lookup(String name, int type) {
            String ip = null;
            if (name.equals("gateway.phantom")) ip = GATEWAY;
            else if (name.equals("dns.phantom")) ip = DNS_IP;
            else for (Session x : s.sessions) if (name.equals(x.hostName())) ip = x.addr;
            if (ip == null) return null;
            List<Util.Rr> l = new ArrayList<>();
            try {
                if (type == 1 || type == 255) l.add(new Util.Rr(1, InetAddress.getByName(ip).getAddress()));
            } catch (Exception ignored) { }
            return l;
        }

        String hostName() {
            String n = req.optString("deviceName").toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
            return n.isEmpty() ? null : n + ".phantom";
        }
    }

    static List<String> list(Object v) {
        List<String> out = new ArrayList<>();
        if (v instanceof JSONArray a) for (int i = 0; i < a.length(); i++) out.add(a.optString(i));
        else if (v instanceof String str) for (String x : str.split("[,\\s]+")) out.add(x);
        out.removeIf(String::isBlank);
        return out;
    }

    static int get16(byte[] b, int i) { return ((b[i] & 0xff) << 8) | (b[i + 1] & 0xff); }
    static void put16(byte[] b, int i, int v) { b[i] = (byte) (v >> 8); b[i + 1] = (byte) v; }

    static int csum(byte[] b, int off, int len) {
        long sum = 0;
        for (int i = 0; i < len; i += 2) sum += ((b[off + i] & 0xff) << 8) | (i + 1 < len ? b[off + i + 1] & 0xff : 0);
        while ((sum >> 16) != 0) sum = (sum & 0xffff) + (sum >> 16);
        return (int) (~sum & 0xffff);
    }

    /** IPv4/UDP packet (UDP checksum 0, allowed for IPv4). */
    static byte[] udp(byte[] src, byte[] dst, int sport, int dport, byte[] payload) {
        byte[] p = new byte[28 + payload.length];
        p[0] = 0x45;
        put16(p, 2, p.length);
        p[6] = 0x40; p[8] = 64; p[9] = 17;
        System.arraycopy(src, 0, p, 12, 4);
        System.arraycopy(dst, 0, p, 16, 4);
        put16(p, 10, csum(p, 0, 20));
        put16(p, 20, sport); put16(p, 22, dport); put16(p, 24, 8 + payload.length);
        System.arraycopy(payload, 0, p, 28, payload.length);
        return p;
    }
}

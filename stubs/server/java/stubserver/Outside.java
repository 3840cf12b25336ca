// Stand-in for the fixed outside addresses the app names (server discovery URL, DoH endpoints,
// plain DNS resolvers, bootstrap manifest mirrors): plain HTTP on TCP port P and DNS on UDP port P.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONObject;

final class Outside {
    final int port;
    private final BackendServer s;
    private final HttpServer http;
    private final java.util.concurrent.ExecutorService pool = Executors.newCachedThreadPool();
    private final DatagramSocket udp;

    Outside(BackendServer s) throws Exception {
        this.s = s;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", s.opt.outsidePort), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
        port = http.getAddress().getPort();
        udp = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
        Thread t = new Thread(this::udpLoop, "stub-dns");
        t.setDaemon(true);
        t.start();
    }

    void stop() { http.stop(0); pool.shutdownNow(); udp.close(); }

    /** The signed bootstrap manifest text: {"m":<manifest JSON text>,"k":<key id>,"sig":<hex>}. */
    String signedManifest() throws Exception {
        JSONObject boot = s.state.getJSONObject("boot");
        String m = new JSONObject().put("g", boot.optLong("g"))
            .put("s", new JSONArray().put(new JSONObject().put("a", s.tunnelAddr()).put("t", s.opt.transport)))
            .put("d", new JSONArray()).put("u", new JSONArray().put("https://127.0.0.1:" + s.authPort)).toString();
        return new JSONObject().put("m", m).put("k", "stub-boot")
            .put("sig", Util.sign(Util.unhex(boot.optString("seed")), m)).toString();
    }

    /** Zone: TXT of _phantom-boot.* names = the signed manifest; anything else NXDOMAIN. */
    private List<Util.Rr> lookup(String name, int type) {
        if (!name.startsWith("_phantom-boot.")) return null;
        try {
            return type == 16 || type == 255 ? Util.one(new Util.Rr(16, Util.txt(signedManifest()))) : new java.util.ArrayList<>();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Unlike a public DNS resolver, this answers each query from lookup alone and forwards
     * nothing, and a datagram that does not parse is dropped with no reply.
     */
    private void udpLoop() {
        byte[] buf = new byte[1500];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                byte[] a = Util.dnsAnswer(java.util.Arrays.copyOf(p.getData(), p.getLength()), this::lookup);
                if (a != null) udp.send(new DatagramPacket(a, a.length, p.getSocketAddress()));
            } catch (Exception ignored) { }
        }
    }

    private void handle(HttpExchange ex) {
        try {
            Api.Req r = Api.read(ex);
            if (Api.serveUpdate(s, r)) return;
            String path = r.path();
            if (path.equals("/v1/servers")) {
                Api.sendJson(ex, 200, new JSONArray().put(s.tunnelAddr()));
            } else if (path.equals("/dns-query")) {
                byte[] q = r.method().equals("POST") ? r.body() : Base64.getUrlDecoder().decode(r.q().getOrDefault("dns", ""));
                byte[] a = Util.dnsAnswer(q, this::lookup);
                if (a == null) throw new BackendServer.ApiError(400, "bad dns query");
                Api.send(ex, 200, "application/dns-message", a);
            } else if (path.equals("/resolve")) {
                String name = r.q().getOrDefault("name", "").toLowerCase().replaceAll("\\.$", "");
                String type = r.q().getOrDefault("type", "A");
                // Only TXT and A are told apart; any other type string maps to 0, so a boot name
                // asked for that type gets Status 0 with no Answer rather than real records.
                int t = type.equalsIgnoreCase("TXT") || type.equals("16") ? 16 : type.equalsIgnoreCase("A") || type.equals("1") ? 1 : 0;
                List<Util.Rr> rrs = lookup(name, t);
                JSONObject out = new JSONObject().put("Status", rrs == null ? 3 : 0);
                if (rrs != null && !rrs.isEmpty()) out.put("Answer", new JSONArray().put(new JSONObject()
                    .put("name", name + ".").put("type", 16).put("TTL", 60).put("data", "\"" + signedManifest() + "\"")));
                Api.sendJson(ex, 200, out);
            } else if (path.endsWith("/manifest.txt")) {
                Api.send(ex, 200, "text/plain", signedManifest().getBytes(StandardCharsets.UTF_8));
            } else {
                throw new BackendServer.ApiError(404, "not found");
            }
        } catch (Exception e) {
            Api.sendError(ex, e);
        }
    }
}

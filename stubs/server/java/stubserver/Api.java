// Stand-in for the app's auth proxy (HTTPS, default port 8445): sign-in, pairing, /config,
// /access/* (incl. manage access, networks, pay checkout), /join, account deletion, console ticket, support chat (plain echo-style answer, not a
// support service) and the self-update manifest.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;
import stubserver.BackendServer.ApiError;
import stubserver.BackendServer.Kind;

final class Api {
    final int port;
    private final BackendServer s;
    private final HttpServer http;
    private final java.util.concurrent.ExecutorService pool = Executors.newCachedThreadPool();

    Api(BackendServer s) throws Exception {
        this.s = s;
        InetSocketAddress addr = new InetSocketAddress("127.0.0.1", s.opt.authPort);
        if (s.opt.keystore != null) {
            char[] pw = s.opt.storepass.toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(s.opt.keystore)) { ks.load(in, pw); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            HttpsServer hs = HttpsServer.create(addr, 0);
            hs.setHttpsConfigurator(new HttpsConfigurator(ctx));
            http = hs;
        } else {
            http = HttpServer.create(addr, 0);
        }
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
        port = http.getAddress().getPort();
    }

    void stop() { http.stop(0); pool.shutdownNow(); }

    /** One request: method, raw path and query, body, parsed query. */
    record Req(HttpExchange ex, String method, String path, String query, byte[] body, Map<String, String> q) {
        String header(String h) { return ex.getRequestHeaders().getFirst(h); }
        JSONObject json() throws Exception {
            String t = new String(body, StandardCharsets.UTF_8).trim();
            try { return t.isEmpty() ? new JSONObject() : new JSONObject(t); }
            catch (Exception e) { throw new ApiError(400, "body must be a JSON object"); }
        }
    }

    static Req read(HttpExchange ex) throws Exception {
        String rq = ex.getRequestURI().getRawQuery();
        Map<String, String> q = new HashMap<>();
        if (rq != null) for (String kv : rq.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        byte[] body;
        try (InputStream in = ex.getRequestBody()) { body = in.readAllBytes(); }
        return new Req(ex, ex.getRequestMethod(), ex.getRequestURI().getRawPath(), rq, body, q);
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) {
        try {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) ex.getResponseBody().write(body);
        } catch (Exception ignored) {
        } finally {
            ex.close();
        }
    }

    static void sendJson(HttpExchange ex, int status, Object json) {
        send(ex, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void sendError(HttpExchange ex, Exception e) {
        ApiError a = e instanceof ApiError x ? x : new ApiError(500, String.valueOf(e));
        if (a.clock) ex.getResponseHeaders().set("X-Phantom-Time", String.valueOf(Util.now()));
        String msg = a.getMessage() == null ? "error" : a.getMessage();
        sendJson(ex, a.status, "{\"error\":" + JSONObject.quote(msg) + "}");
    }

    private void handle(HttpExchange ex) {
        try {
            Req r = read(ex);
            if (serveUpdate(s, r)) return;
            JSONObject out = route(r);
            sendJson(ex, out.has("_status") ? out.optInt("_status") : 200, strip(out));
        } catch (Exception e) {
            sendError(ex, e);
        }
    }

    private static JSONObject strip(JSONObject o) { o.remove("_status"); return o; }

    private JSONObject route(Req r) throws Exception {
        String key = r.method() + " " + r.path();
        switch (key) {
            case "POST /auth/v2/login": return v2(Kind.LOGIN, r);
            case "POST /auth/v2/register": return v2(Kind.REGISTER, r);
            case "POST /auth/v2/google": return v2(Kind.GOOGLE, r);
            case "POST /auth/login": return legacy(Kind.LOGIN, r);
            case "POST /auth/register": return legacy(Kind.REGISTER, r);
            case "POST /auth/google": return legacy(Kind.GOOGLE, r);
            case "POST /auth/v2/pair/start": return pairStart(r);
            case "GET /auth/v2/pair/status": return pairStatus(r);
            case "POST /auth/v2/pair/approve": return pairApprove(r);
            case "GET /config": return s.config(principal(r, false));
            case "POST /access/self": return extendSelf(r);
            case "POST /access/invites": return invite(r);
            case "POST /access/devices/self/revoke": return selfRevoke(r);
            case "GET /access/overview": return overview(r);
            case "POST /access/invites/cancel": return cancelInvite(r);
            case "POST /access/devices/revoke": return revokeDevice(r);
            case "GET /access/networks": return networks(r);
            case "POST /access/networks": return createNetwork(r);
            case "POST /access/networks/rename": return renameNetwork(r);
            case "POST /access/networks/delete": return deleteNetwork(r);
            case "POST /access/networks/invite": return networkInvite(r);
            case "GET /access/pay/catalog": return payCatalog(r);
            case "POST /access/pay/checkout": return checkout(r);
            case "GET /access/pay/checkout": return checkoutStatus(r);
            case "POST /access/bypass-advice": return advice(r);
            case "POST /access/bypass-base": return bypassBase(r);
            case "POST /access/bypass-suggest": return suggest(r);
            case "POST /access/bypass-catalog": return catalog(r);
            case "POST /access/bypass-profiles": return profileBook(r);
            case "POST /join": return join(r);
            case "POST /join/leave": return leave(r);
            case "POST /auth/v2/account/recovery-codes": return recoveryCodes(r);
            case "DELETE /auth/v2/account": return deleteV2(r);
            case "DELETE /auth/account": return deleteLegacy(r);
            case "POST /v1/console/device-ticket": return ticket(r);
            case "POST /chat/v1/chat": return chat(r);
            default:
                if (key.startsWith("GET /pay/")) throw new ApiError(402, "this test server takes no payments; the checkout stays pending");
                throw new ApiError(404, "not found: " + key);
        }
    }

    // ---- device header and principals ----

    /** Verifies Phantom-Device; returns its pub, or null when the header is absent. */
    String deviceHeader(Req r) throws Exception {
        String h = r.header("Phantom-Device");
        if (h == null) return null;
        Map<String, String> f = new HashMap<>();
        for (String part : h.split(";")) {
            int i = part.indexOf('=');
            if (i > 0) f.put(part.substring(0, i).trim(), part.substring(i + 1).trim());
        }
        long ts;
        try { ts = Long.parseLong(f.getOrDefault("ts", "")); } catch (NumberFormatException e) { throw new ApiError(401, "bad device signature"); }
        String pq = r.path() + (r.query() != null ? "?" + r.query() : "");
        String msg = "phantom-device\n" + r.method() + "\n" + r.header("Host") + "\n" + pq + "\n" + ts + "\n" + Util.hex(r.body());
        String pub = f.get("pub");
        if (!Util.verify(pub, msg, f.get("sig"))) throw new ApiError(401, "bad device signature");
        if (Math.abs(Util.now() - ts) > 300) throw new ApiError(401, "clock skew", true);
        return pub;
    }

    /** The account behind a request: Bearer token, else a known device's signature. */
    JSONObject principal(Req r, boolean access) throws Exception {
        String pub = deviceHeader(r);
        JSONObject d;
        synchronized (s) { d = pub == null ? null : s.map("devices").optJSONObject(pub); }
        if (access && d != null && d.optBoolean("revoked")) throw new ApiError(412, "device key disabled");
        String auth = r.header("Authorization");
        if (auth != null && auth.startsWith("Bearer ")) return s.tokenAccount(auth.substring(7).trim());
        if (pub == null) throw new ApiError(401, "sign-in required");
        if (d == null || d.optString("account").isEmpty()) throw new ApiError(401, "unknown device");
        if (d.optBoolean("revoked")) throw new ApiError(401, "device revoked");
        JSONObject a = s.account(d.optString("account"));
        if (a == null) throw new ApiError(401, "access revoked");
        synchronized (s) { d.put("lastSeen", Util.now()); }
        return a;
    }

    // ---- sign-in ----

    private JSONObject v2(Kind k, Req r) throws Exception {
        JSONObject b = r.json();
        BackendServer.checkProof(b, "phantom-enroll");
        return s.signIn(k, b, b.optString("devicePub"), false);
    }

    private JSONObject legacy(Kind k, Req r) throws Exception {
        JSONObject b = r.json();
        if (b.optString("apiKey").isEmpty()) throw new ApiError(401, "apiKey required");
        return s.signIn(k, b, null, false);
    }

    // ---- pairing ----

    private JSONObject pairStart(Req r) throws Exception {
        JSONObject b = r.json();
        BackendServer.checkProof(b, "phantom-pair");
        String code;
        do { code = String.format("%06d", Util.RNG.nextInt(1_000_000)); } while (pendingByCode(code) != null);
        String id = Util.randomHex(12);
        JSONObject p = new JSONObject().put("pairingId", id).put("code", code).put("secret", Util.randomHex(24))
            .put("pub", b.optString("devicePub")).put("exp", Util.now() + 300).put("approved", false).put("info", b);
        s.pairings.put(id, p);
        return new JSONObject().put("pairingId", id).put("code", code).put("secret", p.optString("secret")).put("expiresIn", 300);
    }

    private JSONObject pendingByCode(String code) {
        for (JSONObject p : s.pairings.values())
            if (p.optString("code").equals(code) && !p.optBoolean("approved") && p.optLong("exp") > Util.now()) return p;
        return null;
    }

    private JSONObject pairStatus(Req r) throws Exception {
        JSONObject p = s.pairings.get(r.q().getOrDefault("pairingId", ""));
        if (p == null || !p.optString("secret").equals(r.q().get("secret"))) throw new ApiError(404, "unknown pairing");
        if (p.optBoolean("approved")) return new JSONObject().put("status", "approved");
        if (p.optLong("exp") <= Util.now()) throw new ApiError(410, "pairing expired");
        return new JSONObject().put("_status", 202).put("status", "pending");
    }

    private JSONObject pairApprove(Req r) throws Exception {
        JSONObject a = principal(r, false);
        JSONObject p = pendingByCode(r.json().optString("code").trim());
        if (p == null) throw new ApiError(404, "unknown or expired code");
        s.bindDevice(p.optString("pub"), a.optString("email"), p.optJSONObject("info"));
        p.put("approved", true);
        return new JSONObject().put("ok", true);
    }

    // ---- access ----

    private JSONObject extendSelf(Req r) throws Exception {
        JSONObject a = principal(r, true);
        JSONObject b = r.json();
        synchronized (s) {
            JSONObject sku = s.skuById(b.optString("sku"));
            if (!"wallet".equals(b.optString("payFrom", "wallet"))) throw new ApiError(400, "extension is paid from the wallet");
            if (!a.optBoolean("walletReady")) throw new ApiError(503, "billing unavailable");
            if (a.optLong("validUntil") == 0) throw new ApiError(409, "no entitlement window: access is unlimited");
            long price = sku.optLong("price_minor");
            if (a.optLong("balanceMinor") < price) throw new ApiError(402, "insufficient funds");
            long until = Math.max(Util.now(), a.optLong("validUntil")) + sku.optLong("days") * 86400;
            a.put("balanceMinor", a.optLong("balanceMinor") - price).put("validUntil", until);
            s.save();
            return new JSONObject().put("validUntil", BackendServer.iso(until)).put("balanceMinor", a.optLong("balanceMinor"));
        }
    }

    private JSONObject invite(Req r) throws Exception {
        JSONObject a = principal(r, true);
        JSONObject b = r.json();
        synchronized (s) {
            JSONObject sku = s.skuById(b.optString("sku"));
            String name = b.optString("name").trim();
            if (name.isEmpty()) throw new ApiError(400, "name required");
            if (!a.optBoolean("canShare")) throw new ApiError(403, "sharing is not enabled for this account");
            String net = b.optString("networkId", a.optJSONArray("networks").optString(0));
            if (!BackendServer.contains(a.optJSONArray("networks"), net)) throw new ApiError(404, "unknown network");
            long days = sku.optLong("days");
            if ("entitlement".equals(b.optString("payFrom"))) {
                long until = a.optLong("validUntil");
                if (until == 0) throw new ApiError(409, "no entitlement window");
                if (until - Util.now() < days * 86400) throw new ApiError(402, "insufficient entitlement");
                a.put("validUntil", until - days * 86400);
            } else {
                if (!a.optBoolean("walletReady")) throw new ApiError(503, "billing unavailable");
                if (a.optLong("balanceMinor") < sku.optLong("price_minor")) throw new ApiError(402, "insufficient funds");
                a.put("balanceMinor", a.optLong("balanceMinor") - sku.optLong("price_minor"));
            }
            String tok = Util.randomHex(10);
            long exp = Util.now() + 48 * 3600;
            s.map("invites").put(tok, new JSONObject().put("account", a.optString("email")).put("name", name)
                .put("days", days).put("networkId", net).put("exp", exp).put("used", false));
            s.save();
            return new JSONObject().put("token", tok).put("expiresAt", BackendServer.iso(exp));
        }
    }

    private JSONObject selfRevoke(Req r) throws Exception {
        deviceHeader(r); // a present header must be valid; the current identity may be unknown
        JSONObject b = r.json();
        String pub = b.optString("pubKey");
        if (!Util.verify(pub, "phantom-self-revoke\n" + pub, b.optString("sig"))) throw new ApiError(401, "bad signature");
        synchronized (s) {
            JSONObject d = s.map("devices").optJSONObject(pub);
            if (d == null) throw new ApiError(404, "unknown device");
            d.put("revoked", true);
            s.save();
        }
        return new JSONObject().put("ok", true);
    }

    // ---- manage access ----

    /** The caller's own devices (identity keys), device keys issued through its invites, and its pending invites. */
    private JSONObject overview(Req r) throws Exception {
        JSONObject a = principal(r, true);
        String self = deviceHeader(r), email = a.optString("email");
        JSONArray own = new JSONArray(), keys = new JSONArray(), invites = new JSONArray();
        synchronized (s) {
            JSONObject ds = s.map("devices");
            for (Iterator<String> it = ds.keys(); it.hasNext(); ) {
                JSONObject d = ds.getJSONObject(it.next());
                if (!email.equals(d.optString("account")) || d.optBoolean("revoked")) continue;
                JSONObject o = new JSONObject().put("pubKey", d.optString("pub")).put("name", d.optString("deviceName"));
                if ("join".equals(d.optString("kind"))) keys.put(o.put("expiresAt", BackendServer.iso(d.optLong("expiresAt"))));
                else own.put(o.put("lastSeen", d.has("lastSeen") ? BackendServer.iso(d.optLong("lastSeen")) : "")
                    .put("online", Util.now() - d.optLong("lastSeen") < 120).put("current", d.optString("pub").equals(self)));
            }
            JSONObject inv = s.map("invites");
            for (Iterator<String> it = inv.keys(); it.hasNext(); ) {
                String t = it.next();
                JSONObject i = inv.getJSONObject(t);
                if (email.equals(i.optString("account")) && !i.optBoolean("used") && i.optLong("exp") > Util.now())
                    invites.put(new JSONObject().put("token", t).put("name", i.optString("name")).put("days", i.optLong("days"))
                        .put("expiresAt", BackendServer.iso(i.optLong("exp"))));
            }
        }
        return new JSONObject().put("own", own).put("keys", keys).put("invites", invites);
    }

    private JSONObject cancelInvite(Req r) throws Exception {
        JSONObject a = principal(r, true);
        String t = r.json().optString("token");
        synchronized (s) {
            JSONObject i = s.map("invites").optJSONObject(t);
            if (i == null || i.optBoolean("used") || !a.optString("email").equals(i.optString("account"))) throw new ApiError(404, "invite not found");
            s.map("invites").remove(t);
            s.save();
        }
        return new JSONObject().put("ok", true);
    }

    /** Revokes one of the caller's devices: an own identity key or a key issued through an invite. */
    private JSONObject revokeDevice(Req r) throws Exception {
        JSONObject a = principal(r, true);
        String pub = r.json().optString("pubKey").toLowerCase();
        synchronized (s) {
            JSONObject d = s.map("devices").optJSONObject(pub);
            if (d == null || d.optBoolean("revoked") || !a.optString("email").equals(d.optString("account"))) throw new ApiError(404, "device not found");
            d.put("revoked", true);
            s.save();
        }
        return new JSONObject().put("ok", true);
    }

    // ---- my networks ----

    private JSONObject networks(Req r) throws Exception {
        JSONObject a = principal(r, true);
        String email = a.optString("email");
        JSONArray out = new JSONArray(), ids = a.optJSONArray("networks");
        synchronized (s) {
            JSONObject ds = s.map("devices");
            for (int i = 0; i < ids.length(); i++) {
                JSONObject n = s.map("networks").optJSONObject(ids.optString(i));
                if (n == null) continue;
                int devices = 0;
                for (Iterator<String> it = ds.keys(); it.hasNext(); ) {
                    JSONObject d = ds.getJSONObject(it.next());
                    if (!d.optBoolean("revoked") && (BackendServer.contains(d.optJSONArray("networks"), n.optString("id"))
                        || "identity".equals(d.optString("kind")) && email.equals(d.optString("account")))) devices++;
                }
                out.put(new JSONObject().put("id", n.optString("id")).put("name", n.optString("name")).put("kind", n.optString("kind"))
                    .put("owner", email.equals(n.optString("owner"))).put("devices", devices));
            }
        }
        return new JSONObject().put("networks", out);
    }

    private JSONObject createNetwork(Req r) throws Exception {
        JSONObject a = principal(r, true);
        JSONObject b = r.json();
        String name = b.optString("name").trim(), kind = b.optString("kind");
        if (name.isEmpty() || !(kind.equals("mesh") || kind.equals("exit"))) throw new ApiError(400, "name and kind (mesh or exit) required");
        synchronized (s) {
            String id = "net-" + Util.randomHex(4);
            s.map("networks").put(id, new JSONObject().put("id", id).put("name", name).put("kind", kind)
                .put("owner", a.optString("email")).put("subnet", 78 + s.map("networks").length() % 170));
            a.getJSONArray("networks").put(id);
            s.save();
            return new JSONObject().put("id", id).put("name", name).put("kind", kind);
        }
    }

    /** The network named by the body's id among the caller's; 404 when unknown, 403 unless [anyMember] or the caller owns it. */
    private JSONObject network(JSONObject a, JSONObject b, boolean anyMember) throws Exception {
        JSONObject n = s.map("networks").optJSONObject(b.optString("id"));
        if (n == null || !BackendServer.contains(a.optJSONArray("networks"), n.optString("id"))) throw new ApiError(404, "unknown network");
        if (!anyMember && !a.optString("email").equals(n.optString("owner"))) throw new ApiError(403, "only the owner changes a network");
        return n;
    }

    private JSONObject renameNetwork(Req r) throws Exception {
        JSONObject a = principal(r, true);
        JSONObject b = r.json();
        if (b.optString("name").isBlank()) throw new ApiError(400, "name required");
        synchronized (s) {
            network(a, b, false).put("name", b.optString("name").trim());
            s.save();
        }
        return new JSONObject().put("ok", true);
    }

    private JSONObject deleteNetwork(Req r) throws Exception {
        JSONObject a = principal(r, true);
        JSONObject b = r.json();
        synchronized (s) {
            String id = network(a, b, false).optString("id");
            s.map("networks").remove(id);
            JSONObject as = s.map("accounts");
            for (Iterator<String> it = as.keys(); it.hasNext(); ) {
                JSONArray nets = as.getJSONObject(it.next()).optJSONArray("networks");
                for (int i = nets.length() - 1; i >= 0; i--) if (nets.optString(i).equals(id)) nets.remove(i);
            }
            s.save();
        }
        return new JSONObject().put("ok", true);
    }

    /** An invite that adds a device to one of the caller's networks for 30 days (not charged). */
    private JSONObject networkInvite(Req r) throws Exception {
        JSONObject a = principal(r, true);
        JSONObject b = r.json();
        synchronized (s) {
            JSONObject n = network(a, b, true);
            String tok = Util.randomHex(10);
            long exp = Util.now() + 48 * 3600;
            s.map("invites").put(tok, new JSONObject().put("account", a.optString("email")).put("name", b.optString("name", n.optString("name")))
                .put("days", 30).put("networkId", n.optString("id")).put("exp", exp).put("used", false));
            s.save();
            return new JSONObject().put("token", tok).put("expiresAt", BackendServer.iso(exp));
        }
    }

    // ---- pay: hosted checkout; this stand-in takes no payment, so a checkout stays pending ----

    private JSONObject payCatalog(Req r) throws Exception {
        JSONObject a = principal(r, true);
        String cc = r.q().getOrDefault("country", "").toUpperCase();
        JSONArray methods = new JSONArray();
        if (a.optBoolean("walletReady") && java.util.Set.of("EE", "LV", "LT", "FI", "PL").contains(cc))
            methods.put(new JSONObject().put("id", "card").put("kind", "card").put("title", "Card").put("bankCode", ""))
                .put(new JSONObject().put("id", "bank").put("kind", "bank").put("title", "Bank link").put("bankCode", cc + "-TESTBANK"));
        return new JSONObject().put("currency", a.optString("currency", "EUR"))
            .put("topupPresetsMinor", new JSONArray().put(500).put(1000).put(2000)).put("methods", methods);
    }

    private static final String[] CHECKOUT_FIELDS = {"merchantRef", "checkoutUrl", "status", "paid", "applied", "failed", "sku", "intent"};

    /** Starts a checkout, or answers the caller's existing one with the same key. */
    private JSONObject checkout(Req r) throws Exception {
        JSONObject a = principal(r, true);
        JSONObject b = r.json();
        String intent = b.optString("intent"), key = b.optString("key");
        if (key.isEmpty() || !(intent.equals("time") || intent.equals("wallet"))) throw new ApiError(400, "key and intent (time or wallet) required");
        if (intent.equals("time")) s.skuById(b.optString("sku"));
        else if (b.optLong("amountMinor") <= 0) throw new ApiError(400, "amountMinor required");
        synchronized (s) {
            JSONObject cs = s.map("checkouts");
            for (Iterator<String> it = cs.keys(); it.hasNext(); ) {
                JSONObject c = cs.getJSONObject(it.next());
                if (key.equals(c.optString("key")) && a.optString("email").equals(c.optString("account"))) return new JSONObject(c, CHECKOUT_FIELDS);
            }
            String ref = "PT-" + Util.randomHex(6);
            JSONObject c = new JSONObject().put("merchantRef", ref).put("key", key).put("account", a.optString("email"))
                .put("checkoutUrl", s.authBase() + "/pay/" + ref).put("status", "pending").put("paid", false).put("applied", false)
                .put("failed", false).put("sku", b.optString("sku")).put("intent", intent).put("amountMinor", b.optLong("amountMinor"));
            cs.put(ref, c);
            s.save();
            return new JSONObject(c, CHECKOUT_FIELDS);
        }
    }

    private JSONObject checkoutStatus(Req r) throws Exception {
        JSONObject a = principal(r, true);
        synchronized (s) {
            JSONObject c = s.map("checkouts").optJSONObject(r.q().getOrDefault("ref", ""));
            if (c == null || !a.optString("email").equals(c.optString("account"))) throw new ApiError(404, "unknown checkout");
            return new JSONObject(c, CHECKOUT_FIELDS);
        }
    }

    private JSONObject advice(Req r) throws Exception {
        principal(r, true);
        JSONObject b = r.json();
        String cc = b.optString("country").toUpperCase();
        JSONArray hosts = b.optJSONArray("hosts"), checked = b.optJSONArray("checked");
        JSONArray advice = new JSONArray();
        int pending = 0;
        synchronized (s) {
            for (int i = 0; checked != null && i < checked.length(); i++) {
                JSONObject c = checked.optJSONObject(i);
                if (c != null && !c.optString("domain").isEmpty())
                    s.map("checked").put(c.optString("domain").toLowerCase(), c.optString("verdict"));
            }
            for (int i = 0; hosts != null && i < hosts.length() && i < 300; i++) {
                String h = hosts.optString(i).trim().toLowerCase();
                boolean listed = s.listed(h, cc);
                String v = s.verdict(h, cc);
                if (v.equals("unknown")) { pending++; continue; }
                advice.put(new JSONObject().put("domain", h)
                    .put("route", v.equals("direct") || v.equals("both") ? "direct" : "vpn")
                    .put("reason", listed ? "in the " + (cc.isEmpty() ? "" : cc + " ") + "direct list" : "a device's check found: " + v));
            }
            s.save();
        }
        return new JSONObject().put("country", cc).put("advice", advice).put("pending", pending);
    }

    private JSONObject bypassBase(Req r) throws Exception {
        JSONObject a = principal(r, true);
        if (!a.optBoolean("isAdmin")) throw new ApiError(403, "only an administrator edits the base list");
        JSONObject b = r.json();
        String cc = b.optString("country").toUpperCase();
        if (cc.isEmpty()) throw new ApiError(400, "country required");
        JSONObject base;
        synchronized (s) {
            base = s.map("catalogue").optJSONObject(cc);
            if (base == null) s.map("catalogue").put(cc, base = new JSONObject().put("country", cc).put("name", cc)
                .put("domains", new JSONArray()).put("apps", new JSONArray()));
            patch(base, "domains", b.optJSONArray("add"), true);
            patch(base, "domains", b.optJSONArray("remove"), false);
            patch(base, "apps", b.optJSONArray("addApps"), true);
            patch(base, "apps", b.optJSONArray("removeApps"), false);
            s.save();
        }
        JSONArray added = b.optJSONArray("add");
        for (int i = 0; added != null && i < added.length(); i++)
            for (Tunnel.Session x : s.sessions) x.pushBypass(added.optString(i).toLowerCase());
        return new JSONObject().put("ok", true).put("base", base);
    }

    static void patch(JSONObject o, String field, JSONArray items, boolean on) throws Exception {
        if (items == null) return;
        JSONArray cur = o.optJSONArray(field), out = new JSONArray();
        for (int i = 0; i < cur.length(); i++) if (!contains(items, cur.optString(i))) out.put(cur.optString(i));
        if (on) for (int i = 0; i < items.length(); i++) out.put(items.optString(i).trim().toLowerCase());
        o.put(field, out);
    }

    static boolean contains(JSONArray a, String v) {
        for (int i = 0; i < a.length(); i++) if (a.optString(i).trim().equalsIgnoreCase(v)) return true;
        return false;
    }

    /** The catalogue answer: every country's base, whether this account edits it, its suggestions
     *  and its country (the account's "country" field: the stand-in has no address lookup). */
    private JSONObject catalog(Req r) throws Exception {
        JSONObject a = principal(r, true);
        synchronized (s) {
            JSONArray base = new JSONArray();
            for (Iterator<String> it = s.map("catalogue").keys(); it.hasNext(); ) base.put(s.map("catalogue").get(it.next()));
            return new JSONObject().put("base", base).put("canEditBase", a.optBoolean("isAdmin"))
                .put("suggested", a.optJSONObject("suggested")).put("country", a.optString("country"));
        }
    }

    private JSONObject suggest(Req r) throws Exception {
        JSONObject a = principal(r, true);
        JSONObject b = r.json();
        String cc = b.optString("country").toUpperCase(), kind = b.optString("kind"), item = b.optString("item").trim();
        if (cc.isEmpty() || item.isEmpty() || !(kind.equals("site") || kind.equals("app"))) throw new ApiError(400, "country, kind and item required");
        synchronized (s) {
            JSONObject sug = a.optJSONObject("suggested");
            JSONObject c = sug.optJSONObject(cc);
            if (c == null) sug.put(cc, c = new JSONObject().put("site", new JSONArray()).put("app", new JSONArray()));
            patch(c, kind, new JSONArray().put(item), b.optBoolean("on"));
            s.save();
            return new JSONObject().put("suggested", sug);
        }
    }

    /** Merges the device's bypass profile book into the account's: per profile the newer list
     *  ("at") and the later "deleted_at" win. Returns the merged book. */
    private JSONObject profileBook(Req r) throws Exception {
        JSONObject a = principal(r, true);
        JSONObject in = r.json().optJSONObject("book");
        synchronized (s) {
            JSONObject book = a.optJSONObject("profileBook");
            if (book == null) a.put("profileBook", book = new JSONObject());
            for (Iterator<String> it = in == null ? java.util.Collections.emptyIterator() : in.keys(); it.hasNext(); ) {
                String name = it.next();
                JSONObject mine = book.optJSONObject(name), theirs = in.optJSONObject(name);
                if (theirs == null) continue;
                if (mine == null) { book.put(name, theirs); continue; }
                for (String list : new String[] {"domains", "apps"}) {
                    JSONObject l = theirs.optJSONObject(list), m = mine.optJSONObject(list);
                    if (l != null && (m == null || l.optLong("at") > m.optLong("at"))) mine.put(list, l);
                }
                if (theirs.optLong("deleted_at") > mine.optLong("deleted_at")) mine.put("deleted_at", theirs.optLong("deleted_at"));
            }
            s.save();
            return new JSONObject().put("book", book);
        }
    }

    // ---- join ----

    private JSONObject join(Req r) throws Exception {
        JSONObject b = r.json();
        String pub = b.optString("pubKey").toLowerCase();
        if (!Util.isPubHex(pub)) throw new ApiError(400, "pubKey must be a 32-byte hex key");
        synchronized (s) {
            JSONObject inv = s.map("invites").optJSONObject(b.optString("token").trim());
            if (inv == null || inv.optBoolean("used") || inv.optLong("exp") <= Util.now() || s.account(inv.optString("account")) == null)
                throw new ApiError(403, "invite invalid");
            JSONObject d = s.map("devices").optJSONObject(pub);
            if (d == null || !"join".equals(d.optString("kind")))
                d = new JSONObject().put("pub", pub).put("kind", "join").put("key", Util.randomHex(32)).put("networks", new JSONArray());
            long until = Math.max(Util.now(), d.optLong("expiresAt")) + inv.optLong("days") * 86400;
            String net = inv.optString("networkId");
            if (!BackendServer.contains(d.optJSONArray("networks"), net)) d.getJSONArray("networks").put(net);
            d.put("account", inv.optString("account")).put("deviceName", b.optString("name", inv.optString("name")))
                .put("deviceId", b.optString("deviceId")).put("expiresAt", until).put("revoked", false);
            s.map("devices").put(pub, d);
            inv.put("used", true).put("usedBy", pub);
            s.save();
            JSONObject n = s.map("networks").optJSONObject(net);
            return new JSONObject().put("servers", new JSONArray().put(s.tunnelAddr())).put("key", d.optString("key"))
                .put("networkId", net).put("coordURL", s.authBase()).put("kind", n == null ? "" : n.optString("kind"))
                .put("name", inv.optString("name")).put("expiresAt", BackendServer.iso(until));
        }
    }

    /** Drops a joined device's membership ({pubKey, networkId?}; no networkId = all of them). */
    private JSONObject leave(Req r) throws Exception {
        JSONObject b = r.json();
        synchronized (s) {
            JSONObject d = s.map("devices").optJSONObject(b.optString("pubKey").toLowerCase());
            if (d == null || !"join".equals(d.optString("kind"))) throw new ApiError(404, "unknown device");
            String net = b.optString("networkId");
            JSONArray kept = new JSONArray();
            JSONArray nets = d.optJSONArray("networks");
            for (int i = 0; !net.isEmpty() && i < nets.length(); i++) if (!nets.optString(i).equals(net)) kept.put(nets.optString(i));
            d.put("networks", kept);
            if (kept.length() == 0) d.put("revoked", true);
            s.save();
        }
        return new JSONObject().put("ok", true);
    }

    // ---- account deletion, console ticket, chat ----

    private JSONObject deleteV2(Req r) throws Exception {
        if (r.header("Phantom-Device") == null) throw new ApiError(401, "device signature required");
        JSONObject a = principal(r, false);
        if (!"delete".equals(r.json().optString("confirm"))) throw new ApiError(400, "confirm must be \"delete\"");
        s.deleteAccount(a.optString("email"));
        return new JSONObject().put("ok", true);
    }

    /** New one-time recovery codes for the signed-in account ({password, totpCode}). */
    private JSONObject recoveryCodes(Req r) throws Exception {
        JSONObject a = principal(r, false), b = r.json();
        if (!BackendServer.passwordOk(a, b.optString("password"))) throw new ApiError(401, "invalid password");
        if (!a.optString("totp").isEmpty() && !Util.totpOk(a.optString("totp"), b.optString("totpCode")))
            throw new ApiError(401, "invalid 2FA code");
        JSONArray codes = new JSONArray();
        for (int i = 0; i < 8; i++) codes.put(Util.randomHex(5));
        synchronized (s) { a.put("recoveryCodes", codes); s.save(); }
        return new JSONObject().put("codes", codes);
    }

    private JSONObject deleteLegacy(Req r) throws Exception {
        String auth = r.header("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) throw new ApiError(401, "sign-in required");
        s.deleteAccount(s.tokenAccount(auth.substring(7).trim()).optString("email"));
        return new JSONObject().put("ok", true);
    }

    private JSONObject ticket(Req r) throws Exception {
        JSONObject a = principal(r, false);
        String t = Util.randomHex(16);
        long exp = Util.now() + 120;
        synchronized (s) {
            s.map("tickets").put(t, new JSONObject().put("account", a.optString("email")).put("exp", exp));
            s.save();
        }
        return new JSONObject().put("ticket", t).put("expiresAt", BackendServer.iso(exp));
    }

    private JSONObject chat(Req r) throws Exception {
        JSONObject a = principal(r, false);
        if (a.optInt("chatStatus") > 0) throw new ApiError(a.optInt("chatStatus"), "support chat unavailable"); // set by tests
        JSONArray msgs = r.json().optJSONArray("messages");
        String last = "";
        for (int i = 0; msgs != null && i < msgs.length(); i++) {
            JSONObject m = msgs.optJSONObject(i);
            if (m != null && "user".equals(m.optString("role"))) last = m.optString("content");
        }
        if (last.isBlank()) throw new ApiError(400, "no user message");
        int devices = 0;
        synchronized (s) {
            JSONObject ds = s.map("devices");
            for (Iterator<String> it = ds.keys(); it.hasNext(); )
                if (a.optString("email").equals(ds.getJSONObject(it.next()).optString("account"))) devices++;
        }
        return new JSONObject().put("reply", "This test server has no support staff; it answers automatically. "
            + "You wrote: \"" + last.trim() + "\". Account " + a.optString("email") + " has " + devices + " device(s).");
    }

    // ---- self-update (also served on the outside port) ----

    static byte[] updateBytes(BackendServer s) throws Exception {
        if (s.opt.updateFile != null) return Files.readAllBytes(Path.of(s.opt.updateFile));
        return ("PhantomTunnel update " + s.opt.updateVersionCode + "\n").getBytes(StandardCharsets.UTF_8);
    }

    static boolean serveUpdate(BackendServer s, Req r) throws Exception {
        if (!r.method().equals("GET") || !r.path().startsWith("/v1/update/android")) return false;
        byte[] file = updateBytes(s);
        String name = "phantom-tunnel-" + s.opt.updateVersionCode + ".apk";
        if (r.path().equals("/v1/update/android/" + name)) {
            send(r.ex(), 200, "application/vnd.android.package-archive", file);
        } else if (r.path().equals("/v1/update/android")) {
            boolean tls = r.ex() instanceof com.sun.net.httpserver.HttpsExchange;
            String base = (tls ? "https://" : "http://") + r.header("Host");
            sendJson(r.ex(), 200, new JSONObject().put("versionCode", s.opt.updateVersionCode)
                .put("versionName", "1.0." + s.opt.updateVersionCode).put("url", base + "/v1/update/android/" + name)
                .put("sha256", s.opt.updateSha256 != null ? s.opt.updateSha256 : Util.sha256Hex(file)).put("minVersionCode", s.opt.updateMinVersionCode));
        } else {
            sendJson(r.ex(), 404, "{\"error\":\"not found\"}");
        }
        return true;
    }
}

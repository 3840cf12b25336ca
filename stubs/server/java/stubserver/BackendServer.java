// Stand-in for the app's backend (auth proxy over HTTPS, tunnel server, bootstrap/discovery/DNS
// endpoints). Holds all state in memory (optionally saved as JSON) and does the work itself.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs an in-memory backend that starts three listeners (tunnel, outside and API, in that order,
 * so auth replies can name the tunnel port) and holds every account, device, token, network and
 * catalogue record in one JSONObject of named maps. When a state path is set, that object is
 * loaded on start and rewritten whole by save(). Its synchronized methods guard the shared object.
 * signIn handles Google, registration and password login; a password login with a TOTP secret
 * takes two calls linked by a five-minute sessionId. A successful sign-in either binds a device
 * key or issues an expiring bearer token, and the reply carries the bootstrap block built from the
 * current ports and options.
 */
public final class BackendServer implements AutoCloseable {

    /** Start options; ports 0 = pick a free port. */
    public static final class Options {
        public int authPort, tunnelPort, outsidePort;
        public String keystore, storepass = "phantom"; // PKCS12; null keystore = plain HTTP on the auth port
        public String statePath;                       // JSON state file, null = memory only
        public long tokenLifetimeSec = 3600;
        public int maxSessions;                        // 0 = no limit ("server full" past it)
        public boolean registrationNeedsApproval;
        public String transport = "reality";           // sent as the transport in config/auth replies
        public String updateFile;                      // file served as the update; null = small generated file
        public int updateVersionCode = 839, updateMinVersionCode;
        public String updateSha256;                    // sha256 the manifest names; null = the served file's
    }

    /** An HTTP-style failure: status, error text, and whether to add X-Phantom-Time. */
    static final class ApiError extends Exception {
        final int status; final boolean clock;
        ApiError(int status, String msg) { this(status, msg, false); }
        ApiError(int status, String msg, boolean clock) { super(msg); this.status = status; this.clock = clock; }
    }

    public int authPort, tunnelPort, outsidePort;
    final Options opt;
    JSONObject state;
    final List<Tunnel.Session> sessions = new CopyOnWriteArrayList<>();
    final ConcurrentHashMap<String, JSONObject> pairings = new ConcurrentHashMap<>();   // pairingId -> pairing
    final ConcurrentHashMap<String, String[]> totpSessions = new ConcurrentHashMap<>(); // sessionId -> {email, expiry}
    private Api api;
    private Tunnel tunnel;
    private Outside outside;

    private BackendServer(Options o) { opt = o; }

    public static BackendServer start(Options o) throws Exception {
        BackendServer s = new BackendServer(o);
        s.load();
        s.tunnel = new Tunnel(s);   // tunnel first: auth replies name its port
        s.tunnelPort = s.tunnel.port;
        s.outside = new Outside(s);
        s.outsidePort = s.outside.port;
        s.api = new Api(s);
        s.authPort = s.api.port;
        return s;
    }

    @Override public void close() {
        for (Tunnel.Session x : sessions) x.end("restart");
        api.stop(); tunnel.stop(); outside.stop();
    }

    public static void main(String[] args) throws Exception {
        Options o = new Options();
        o.authPort = 8445; o.tunnelPort = 8446; o.outsidePort = 7070;
        List<String> seed = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            String v = args[i + 1];
            switch (args[i]) {
                case "--auth-port" -> o.authPort = Integer.parseInt(v);
                case "--tunnel-port" -> o.tunnelPort = Integer.parseInt(v);
                case "--outside-port" -> o.outsidePort = Integer.parseInt(v);
                case "--keystore" -> o.keystore = v;
                case "--storepass" -> o.storepass = v;
                case "--state" -> o.statePath = v;
                case "--token-lifetime" -> o.tokenLifetimeSec = Long.parseLong(v);
                case "--max-sessions" -> o.maxSessions = Integer.parseInt(v);
                case "--update-file" -> o.updateFile = v;
                case "--account" -> seed.add(v);
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        BackendServer s = start(o);
        for (String a : seed) {
            int c = a.indexOf(':');
            if (s.account(a.substring(0, c)) == null) s.addAccount(a.substring(0, c), a.substring(c + 1), null, false);
        }
        System.out.println("auth https://127.0.0.1:" + s.authPort + " tunnel 127.0.0.1:" + s.tunnelPort
            + " outside 127.0.0.1:" + s.outsidePort);
    }

    // ---- state ----

    private void load() throws Exception {
        Path p = opt.statePath == null ? null : Path.of(opt.statePath);
        state = p != null && Files.exists(p) ? new JSONObject(Files.readString(p)) : new JSONObject();
        for (String k : new String[] {"accounts", "devices", "tokens", "invites", "networks", "catalogue",
            "checked", "tickets", "addrs", "checkouts"}) if (state.optJSONObject(k) == null) state.put(k, new JSONObject());
        if (state.optJSONArray("skus") == null) state.put("skus", new JSONArray()
            .put(sku("day", 1, 99)).put(sku("week", 7, 499)).put(sku("month", 30, 1499)));
        if (state.optJSONObject("boot") == null)
            state.put("boot", new JSONObject().put("seed", Util.randomHex(32)).put("g", 0));
        JSONObject boot = state.getJSONObject("boot");
        boot.put("g", Math.max(boot.optLong("g") + 1, Util.now())); // a new generation per start
        save();
    }

    private static JSONObject sku(String id, int days, long price) throws Exception {
        return new JSONObject().put("id", id).put("days", days).put("price_minor", price);
    }

    synchronized void save() throws Exception {
        if (opt.statePath != null)
            Files.writeString(Path.of(opt.statePath), state.toString(1), StandardCharsets.UTF_8);
    }

    JSONObject map(String name) throws Exception { return state.getJSONObject(name); }

    // ---- helpers for tests and the start command ----

    /** Adds an account (password hashed); [totpSecret] base32 or null; [requiresApproval] keeps it pending. */
    public synchronized JSONObject addAccount(String email, String password, String totpSecret,
                                              boolean requiresApproval) throws Exception {
        JSONObject a = newAccount(email.trim().toLowerCase());
        if (password != null) setPassword(a, password);
        if (totpSecret != null) a.put("totp", totpSecret);
        a.put("approved", !requiresApproval);
        save();
        return a;
    }

    /** The stored account (mutable: balanceMinor, validUntil (unix s, 0 = unlimited), walletReady,
     *  canShare, isAdmin, approved, chatStatus (an HTTP status support chat answers with, 0 = none)); call save() after changing it when a state file is used. */
    public synchronized JSONObject account(String email) throws Exception {
        return map("accounts").optJSONObject(email.trim().toLowerCase());
    }

    /** The stored device of an identity or device key (mutable: revoked, expiresAt); null when unknown. */
    public synchronized JSONObject device(String pub) throws Exception {
        return map("devices").optJSONObject(pub);
    }

    /** Ends every tunnel session with [reason] ("restart", "migrate", ...). */
    public void endSessions(String reason) {
        for (Tunnel.Session x : sessions) x.end(reason);
    }

    /** An ID token the Google check stand-in accepts (unsigned, iss "stub-google"). */
    public static String googleIdToken(String email, String sub) throws Exception {
        Base64.Encoder e = Base64.getUrlEncoder().withoutPadding();
        String payload = new JSONObject().put("iss", "stub-google").put("email", email).put("sub", sub).toString();
        return e.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
            + e.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".";
    }

    // ---- accounts, devices, tokens ----

    synchronized JSONObject newAccount(String email) throws Exception {
        String netId = "net-" + Util.randomHex(4);
        map("networks").put(netId, new JSONObject().put("id", netId).put("name", email.split("@")[0] + " network")
            .put("kind", "mesh").put("owner", email).put("subnet", 78 + map("networks").length() % 170));
        JSONObject a = new JSONObject().put("email", email).put("key", Util.randomHex(32)).put("approved", true)
            .put("balanceMinor", 0).put("currency", "EUR").put("walletReady", true).put("canShare", true)
            .put("isAdmin", map("accounts").length() == 0).put("validUntil", 0)
            .put("networks", new JSONArray().put(netId)).put("suggested", new JSONObject());
        map("accounts").put(email, a);
        return a;
    }

    static void setPassword(JSONObject a, String pw) throws Exception {
        String salt = Util.randomHex(16);
        a.put("salt", salt).put("pwHash", Util.sha256Hex((salt + pw).getBytes(StandardCharsets.UTF_8)));
    }

    static boolean passwordOk(JSONObject a, String pw) throws Exception {
        return a.has("pwHash") && pw != null
            && Util.sha256Hex((a.optString("salt") + pw).getBytes(StandardCharsets.UTF_8)).equals(a.optString("pwHash"));
    }

    public synchronized String issueToken(String email) throws Exception {
        String t = Util.randomHex(24);
        map("tokens").put(t, new JSONObject().put("account", email).put("exp", Util.now() + opt.tokenLifetimeSec));
        save();
        return t;
    }

    /** Account of a bearer token; 401 when unknown or expired. */
    synchronized JSONObject tokenAccount(String token) throws Exception {
        JSONObject t = map("tokens").optJSONObject(token);
        if (t == null) throw new ApiError(401, "invalid or expired token");
        if (t.optLong("exp") <= Util.now()) throw new ApiError(401, "token expired");
        JSONObject a = account(t.optString("account"));
        if (a == null) throw new ApiError(401, "access revoked");
        return a;
    }

    synchronized void deleteAccount(String email) throws Exception {
        map("accounts").remove(email);
        for (String name : new String[] {"devices", "tokens", "invites", "tickets"}) {
            JSONObject m = map(name);
            for (Iterator<String> it = m.keys(); it.hasNext(); ) {
                if (email.equals(m.getJSONObject(it.next()).optString("account"))) it.remove();
            }
        }
        save();
    }

    /** Binds an identity device key to an account; 409 when another account holds it. */
    public synchronized void bindDevice(String pub, String email, JSONObject info) throws Exception {
        JSONObject d = map("devices").optJSONObject(pub);
        if (d != null && !d.optString("account").isEmpty() && !d.optString("account").equals(email))
            throw new ApiError(409, "device key belongs to another account");
        if (d == null) d = new JSONObject().put("pub", pub).put("kind", "identity").put("created", Util.now());
        d.put("account", email).put("revoked", false).put("lastSeen", Util.now());
        for (String k : new String[] {"deviceName", "platform", "appVersion"})
            if (info != null && info.has(k)) d.put(k, info.optString(k));
        map("devices").put(pub, d);
        save();
    }

    void checkDeviceFree(String pub, String email) throws Exception {
        JSONObject d = map("devices").optJSONObject(pub);
        if (d != null && !d.optString("account").isEmpty() && !d.optString("account").equals(email))
            throw new ApiError(409, "device key belongs to another account");
    }

    /** Verifies a signed proof "<label>\n<ts>" from device fields (5 minute window). */
    static void checkProof(JSONObject body, String... labels) throws Exception {
        String pub = body.optString("devicePub");
        long ts = body.optLong("ts");
        if (!Util.isPubHex(pub)) throw new ApiError(400, "devicePub required");
        boolean ok = false;
        for (String l : labels) ok |= Util.verify(pub, l + "\n" + ts, body.optString("deviceSig"));
        if (!ok) throw new ApiError(401, "bad device signature");
        if (Math.abs(Util.now() - ts) > 300) throw new ApiError(401, "device proof too old", true);
    }

    // ---- sign-in (shared by HTTPS and the tunnel's auth bootstrap) ----

    enum Kind { LOGIN, REGISTER, GOOGLE }

    /**
     * Runs one sign-in step. [devicePub] is the verified identity key for v2 (null = legacy:
     * the reply carries an accessToken); [moveKey]: a key bound to another account moves to this one.
     */
    synchronized JSONObject signIn(Kind kind, JSONObject b, String devicePub, boolean moveKey) throws Exception {
        JSONObject a;
        if (kind == Kind.GOOGLE) {
            String[] g = googleClaims(b.optString("idToken", b.optString("credential", b.optString("googleCredential"))));
            a = account(g[0]);
            if (a == null) { a = newAccount(g[0]); a.put("approved", !opt.registrationNeedsApproval); }
            if (!a.optString("googleSub", g[1]).equals(g[1])) throw new ApiError(401, "google account mismatch");
            a.put("googleSub", g[1]);
        } else if (kind == Kind.REGISTER) {
            String email = b.optString("email").trim().toLowerCase();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError(400, "invalid email");
            if (b.optString("password").length() < 6) throw new ApiError(400, "password too short");
            if (account(email) != null) throw new ApiError(409, "email already registered");
            if (devicePub != null && !moveKey) checkDeviceFree(devicePub, email);
            a = newAccount(email);
            setPassword(a, b.optString("password"));
            a.put("firstName", b.optString("firstName")).put("lastName", b.optString("lastName"))
                .put("approved", !opt.registrationNeedsApproval);
        } else {
            a = account(b.optString("email"));
            if (a == null || !passwordOk(a, b.optString("password")))
                throw new ApiError(401, "invalid email or password");
            if (devicePub != null && !moveKey) checkDeviceFree(devicePub, a.optString("email"));
            if (!a.optString("totp").isEmpty()) {
                String code = b.optString("totpCode");
                if (code.isEmpty()) {
                    String sid = Util.randomHex(16);
                    totpSessions.put(sid, new String[] {a.optString("email"), String.valueOf(Util.now() + 300)});
                    return new JSONObject().put("requires2FA", true).put("sessionId", sid);
                }
                String sid = b.optString("sessionId");
                if (!sid.isEmpty()) {
                    String[] s = totpSessions.get(sid);
                    if (s == null || !s[0].equals(a.optString("email")) || Long.parseLong(s[1]) < Util.now())
                        throw new ApiError(401, "2FA session expired");
                }
                if (!Util.totpOk(a.optString("totp"), code)) throw new ApiError(401, "invalid 2FA code");
                if (!sid.isEmpty()) totpSessions.remove(sid);
            }
        }
        String email = a.optString("email");
        save();
        if (!a.optBoolean("approved"))
            return new JSONObject().put("requiresApproval", true)
                .put("message", "Account " + email + " is waiting for an operator's approval.");
        JSONObject r = bootstrapBlock(a);
        if (devicePub != null) {
            JSONObject d = map("devices").optJSONObject(devicePub);
            if (moveKey && d != null) d.put("account", email);
            bindDevice(devicePub, email, b);
            r.put("keyFirst", true);
        } else {
            r.put("accessToken", issueToken(email)).put("expiresIn", opt.tokenLifetimeSec);
        }
        return r;
    }

    /** Google ID-token check stand-in: unsigned JWT whose payload has iss "stub-google". */
    static String[] googleClaims(String tok) throws Exception {
        try {
            String[] parts = tok.split("\\.", -1);
            JSONObject p = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            String email = p.optString("email").trim().toLowerCase();
            // Unlike Google's ID-token verification, this check ignores signature, audience and
            // expiry: any three-part token whose payload has iss "stub-google" and an email
            // containing "@" passes, and a missing sub falls back to the email.
            if (parts.length == 3 && "stub-google".equals(p.optString("iss")) && email.contains("@"))
                return new String[] {email, p.optString("sub", email)};
        } catch (Exception ignored) { }
        throw new ApiError(401, "invalid Google token");
    }

    // ---- config blocks ----

    String tunnelAddr() { return "127.0.0.1:" + tunnelPort; }
    String authBase() { return (opt.keystore == null ? "http" : "https") + "://127.0.0.1:" + authPort; }
    String updateBase() { return authBase(); }
    String discoveryUrl() { return "http://127.0.0.1:" + outsidePort + "/v1/servers"; }

    synchronized JSONArray networksOf(JSONArray ids) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject n = map("networks").optJSONObject(ids.optString(i));
            if (n != null) out.put(new JSONObject().put("id", n.optString("id")).put("name", n.optString("name"))
                .put("kind", n.optString("kind")));
        }
        return out;
    }

    /** camelCase block of auth replies. */
    JSONObject bootstrapBlock(JSONObject a) throws Exception {
        return new JSONObject().put("servers", new JSONArray().put(tunnelAddr())).put("key", a.optString("key"))
            .put("transport", opt.transport).put("obfs", "none").put("tls", false)
            .put("discoveryURL", discoveryUrl()).put("networks", networksOf(a.optJSONArray("networks")))
            .put("fleetConsoleURL", a.optBoolean("isAdmin") ? authBase() + "/console" : "")
            .put("updateBaseURL", updateBase()).put("isAdmin", a.optBoolean("isAdmin"));
    }

    /** Snake_case GET /config reply. */
    synchronized JSONObject config(JSONObject a) throws Exception {
        JSONObject share = new JSONObject().put("can_share", a.optBoolean("canShare"))
            .put("currency", a.optString("currency", "EUR")).put("balance_minor", a.optLong("balanceMinor"))
            .put("wallet_ready", a.optBoolean("walletReady")).put("skus", state.getJSONArray("skus"));
        if (a.optLong("validUntil") > 0) share.put("valid_until", iso(a.optLong("validUntil")));
        return new JSONObject().put("email", a.optString("email"))
            .put("servers", new JSONArray().put(tunnelAddr())).put("key", a.optString("key"))
            .put("transport", opt.transport).put("obfs", "none").put("tls", false)
            .put("discovery_url", discoveryUrl()).put("networks", networksOf(a.optJSONArray("networks")))
            .put("share", share).put("update_base_url", updateBase())
            .put("fleet_console_url", a.optBoolean("isAdmin") ? authBase() + "/console" : "")
            .put("coord_url", authBase()).put("is_admin", a.optBoolean("isAdmin"));
    }

    static String iso(long epochSec) { return Instant.ofEpochSecond(epochSec).toString(); }

    synchronized JSONObject skuById(String id) throws Exception {
        JSONArray s = state.getJSONArray("skus");
        for (int i = 0; i < s.length(); i++) if (s.getJSONObject(i).optString("id").equalsIgnoreCase(id)) return s.getJSONObject(i);
        throw new ApiError(400, "unknown sku");
    }

    static boolean contains(JSONArray arr, String v) {
        for (int i = 0; arr != null && i < arr.length(); i++) if (arr.optString(i).equals(v)) return true;
        return false;
    }

    /** True when the host (or a parent domain) is in the bypass catalogue of [country] ("" = any). */
    synchronized boolean listed(String host, String country) throws Exception {
        JSONObject cat = map("catalogue");
        for (Iterator<String> it = cat.keys(); it.hasNext(); ) {
            String cc = it.next();
            if (!country.isEmpty() && !cc.equals(country)) continue;
            JSONArray d = cat.getJSONObject(cc).optJSONArray("domains");
            for (int i = 0; d != null && i < d.length(); i++)
                if (host.equals(d.optString(i)) || host.endsWith("." + d.optString(i))) return true;
        }
        return false;
    }

    /** Verdict for a host: the catalogue first, then what devices reported from their checks. */
    synchronized String verdict(String host, String country) throws Exception {
        return listed(host, country) ? "direct" : map("checked").optString(host, "unknown");
    }
}

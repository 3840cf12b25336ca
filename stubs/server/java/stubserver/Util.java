// Stand-in helpers for the backend replacement server (stands in for the real backend's
// crypto, TOTP and DNS wire code): hex, Ed25519 (bouncycastle), RFC 6238 TOTP, DNS messages.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

final class Util {
    static final SecureRandom RNG = new SecureRandom();

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static byte[] unhex(String h) {
        if (h == null || h.length() % 2 != 0 || !h.matches("[0-9a-fA-F]*")) throw new IllegalArgumentException("bad hex");
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RNG.nextBytes(b);
        return hex(b);
    }

    static long now() { return System.currentTimeMillis() / 1000; }

    static String sha256Hex(byte[] data) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    static boolean isPubHex(String s) { return s != null && s.matches("[0-9a-f]{64}"); }

    static String sign(byte[] seed32, String msg) {
        Ed25519Signer s = new Ed25519Signer();
        s.init(true, new Ed25519PrivateKeyParameters(seed32, 0));
        byte[] m = msg.getBytes(StandardCharsets.UTF_8);
        s.update(m, 0, m.length);
        return hex(s.generateSignature());
    }

    static String pubOfSeed(byte[] seed32) {
        return hex(new Ed25519PrivateKeyParameters(seed32, 0).generatePublicKey().getEncoded());
    }

    static boolean verify(String pubHex, String msg, String sigHex) {
        try {
            if (!isPubHex(pubHex) || sigHex == null || !sigHex.matches("[0-9a-f]{128}")) return false;
            Ed25519Signer v = new Ed25519Signer();
            v.init(false, new Ed25519PublicKeyParameters(unhex(pubHex), 0));
            byte[] m = msg.getBytes(StandardCharsets.UTF_8);
            v.update(m, 0, m.length);
            return v.verifySignature(unhex(sigHex));
        } catch (RuntimeException e) {
            return false;
        }
    }

    // ---- TOTP (RFC 6238: HMAC-SHA1, 30 s steps, 6 digits, base32 secret) ----

    static byte[] base32(String s) {
        String a = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buf = 0, bits = 0;
        for (char c : s.toUpperCase().replace("=", "").replace(" ", "").toCharArray()) {
            int v = a.indexOf(c);
            if (v < 0) throw new IllegalArgumentException("bad base32");
            buf = (buf << 5) | v;
            bits += 5;
            if (bits >= 8) { out.write((buf >> (bits - 8)) & 0xff); bits -= 8; }
        }
        return out.toByteArray();
    }

    static String totp(String secret, long step) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(base32(secret), "HmacSHA1"));
        byte[] h = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(step).array());
        int o = h[h.length - 1] & 0xf;
        int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
        return String.format("%06d", bin % 1_000_000);
    }

    /** Accepts the code of the current 30 s step or one step either side. */
    static boolean totpOk(String secret, String code) throws Exception {
        if (code == null || !code.matches("\\d{6}")) return false;
        long step = now() / 30;
        for (long d = -1; d <= 1; d++) if (totp(secret, step + d).equals(code)) return true;
        return false;
    }

    // ---- DNS wire format ----

    /** One answer record: type (1 = A, 16 = TXT) and its raw rdata. */
    record Rr(int type, byte[] data) {}

    interface Zone { List<Rr> lookup(String name, int type); } // null = NXDOMAIN

    static String[] question(byte[] q) {
        int i = 12;
        StringBuilder n = new StringBuilder();
        while (q[i] != 0) {
            int len = q[i] & 0xff;
            if (n.length() > 0) n.append('.');
            n.append(new String(q, i + 1, len, StandardCharsets.US_ASCII));
            i += len + 1;
        }
        int type = ((q[i + 1] & 0xff) << 8) | (q[i + 2] & 0xff);
        return new String[] {n.toString().toLowerCase(), String.valueOf(type), String.valueOf(i + 5)};
    }

    /** Answers a wire query from [zone]; null if the query can't be parsed. */
    static byte[] dnsAnswer(byte[] q, Zone zone) {
        try {
            String[] qs = question(q);
            int qEnd = Integer.parseInt(qs[2]);
            List<Rr> rrs = zone.lookup(qs[0], Integer.parseInt(qs[1]));
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(q[0]); o.write(q[1]);
            // Unlike a standard DNS responder, which copies the query's opcode, the reply always
            // carries opcode 0 with AA clear and RA set, and copies only the RD bit from the
            // query.
            o.write(0x81 | (q[2] & 0x01)); o.write(rrs == null ? 0x83 : 0x80);
            int an = rrs == null ? 0 : rrs.size();
            // Authority and additional counts are always zero and the question count is forced to
            // 1, so only the first question is echoed and an EDNS OPT record in the query gets
            // none back.
            o.write(new byte[] {0, 1, (byte) (an >> 8), (byte) an, 0, 0, 0, 0});
            o.write(q, 12, qEnd - 12);
            for (int k = 0; k < an; k++) {
                Rr r = rrs.get(k);
                // Every answer record uses class IN and a fixed TTL of 60 seconds, whatever class
                // the query asked for.
                o.write(new byte[] {(byte) 0xc0, 12, 0, (byte) r.type(), 0, 1, 0, 0, 0, 60,
                    (byte) (r.data().length >> 8), (byte) r.data().length});
                o.write(r.data());
            }
            return o.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** TXT rdata: the text split into character-strings of at most 255 bytes. */
    static byte[] txt(String text) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0; i < b.length; i += 255) {
            int n = Math.min(255, b.length - i);
            o.write(n);
            o.write(b, i, n);
        }
        return o.toByteArray();
    }

    static List<Rr> one(Rr r) { List<Rr> l = new ArrayList<>(); l.add(r); return l; }
}

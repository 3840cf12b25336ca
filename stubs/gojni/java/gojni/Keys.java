// Ed25519 identity/device keys and signatures of the gojni stand-in (Go library behind libgojni.so).
package gojni;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

/**
 * Ed25519 keys travel as 128 hex characters: the 32-byte seed, then the 32-byte public key. key
 * rejects a string whose two halves do not match, and pub, address and sign return "" for it.
 * verify takes a bare public key in hex.
 */
final class Keys {
	/** The key of a seed(32)||pub(32) hex blob, or null when it is not one. */
	static Ed25519PrivateKeyParameters key(String hex) {
		try {
			if (hex == null || hex.length() != 128) return null;
			byte[] b = unhex(hex);
			Ed25519PrivateKeyParameters k = new Ed25519PrivateKeyParameters(b, 0);
			return Arrays.equals(k.generatePublicKey().getEncoded(), Arrays.copyOfRange(b, 32, 64)) ? k : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	static String generate() {
		Ed25519PrivateKeyParameters k = new Ed25519PrivateKeyParameters(new SecureRandom());
		return hex(k.getEncoded()) + hex(k.generatePublicKey().getEncoded());
	}

	static String pub(String keyHex) {
		Ed25519PrivateKeyParameters k = key(keyHex);
		return k == null ? "" : hex(k.generatePublicKey().getEncoded());
	}

	/** "fd7e:" and 7 groups from SHA-256(pub) bytes 0..13; "" for an invalid key. */
	static String address(String keyHex) throws Exception {
		Ed25519PrivateKeyParameters k = key(keyHex);
		if (k == null) return "";
		byte[] h = MessageDigest.getInstance("SHA-256").digest(k.generatePublicKey().getEncoded());
		StringBuilder b = new StringBuilder("fd7e");
		for (int i = 0; i < 14; i += 2) b.append(String.format(":%02x%02x", h[i], h[i + 1]));
		return b.toString();
	}

	/** Hex Ed25519 signature over msg's UTF-8; "" for an invalid key. */
	static String sign(String keyHex, String msg) {
		Ed25519PrivateKeyParameters k = key(keyHex);
		if (k == null) return "";
		Ed25519Signer s = new Ed25519Signer();
		s.init(true, k);
		byte[] m = msg.getBytes(StandardCharsets.UTF_8);
		s.update(m, 0, m.length);
		return hex(s.generateSignature());
	}

	static boolean verify(String pubHex, byte[] msg, String sigHex) {
		Ed25519Signer s = new Ed25519Signer();
		s.init(false, new Ed25519PublicKeyParameters(unhex(pubHex), 0));
		s.update(msg, 0, msg.length);
		return s.verifySignature(unhex(sigHex));
	}

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02x", x));
		return s.toString();
	}

	static byte[] unhex(String s) {
		if (s.length() % 2 != 0) throw new IllegalArgumentException("odd hex");
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			int hi = Character.digit(s.charAt(2 * i), 16), lo = Character.digit(s.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) throw new IllegalArgumentException("bad hex");
			b[i] = (byte) (hi << 4 | lo);
		}
		return b;
	}
}

// Discovery, bootstrap DNS/DoH and manifest checks of the gojni stand-in (Go library behind
// libgojni.so). Everything goes to the outside port named by -Dphantom.stub.outside=host:port.
package gojni;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

final class Outside {
	static InetSocketAddress addr() throws Exception {
		String p = System.getProperty("phantom.stub.outside", "");
		int i = p.lastIndexOf(':');
		if (i < 0) throw new Exception("no route");
		return new InetSocketAddress(p.substring(0, i), Integer.parseInt(p.substring(i + 1)));
	}

	/** GET of pathQuery on the outside port; the body of a 200 answer. */
	static byte[] get(String pathQuery, String accept, long timeoutSec) throws Exception {
		InetSocketAddress a = addr();
		HttpURLConnection c = (HttpURLConnection) new URL("http", a.getHostString(), a.getPort(), pathQuery).openConnection();
		c.setConnectTimeout((int) timeoutSec * 1000);
		c.setReadTimeout((int) timeoutSec * 1000);
		c.setRequestProperty("Accept", accept);
		try {
			if (c.getResponseCode() != 200) throw new Exception("HTTP " + c.getResponseCode());
			try (InputStream in = c.getInputStream()) {
				return in.readAllBytes();
			}
		} finally {
			c.disconnect();
		}
	}

	static String servers(String apiURL, String transport) throws Exception {
		String q = "?transport=" + URLEncoder.encode(transport, "UTF-8");
		return new String(get(new URI(apiURL).getRawPath() + q, "application/json", 10), StandardCharsets.UTF_8);
	}

	/** TXT lookup over plain DNS (UDP); the resolver's place is taken by the outside port. */
	static String dns(String name, String resolver, String pubHex, long timeoutSec) throws Exception {
		byte[] q = query(name, 16);
		try (DatagramSocket s = new DatagramSocket()) {
			s.setSoTimeout((int) timeoutSec * 1000);
			s.send(new DatagramPacket(q, q.length, addr()));
			DatagramPacket p = new DatagramPacket(new byte[65535], 65535);
			do s.receive(p); while (p.getLength() < 12 || p.getData()[0] != q[0] || p.getData()[1] != q[1]);
			return verify(txt(java.util.Arrays.copyOf(p.getData(), p.getLength())), pubHex);
		}
	}

	/** TXT lookup over DoH: RFC 8484 GET ?dns= or, for a .../resolve endpoint, the JSON form. */
	static String doh(String name, String endpoint, String pubHex, long timeoutSec) throws Exception {
		String path = new URI(endpoint).getRawPath();
		if (!path.endsWith("/resolve")) {
			String q = Base64.getUrlEncoder().withoutPadding().encodeToString(query(name, 16));
			return verify(txt(get(path + "?dns=" + q, "application/dns-message", timeoutSec)), pubHex);
		}
		String body = new String(get(path + "?name=" + URLEncoder.encode(name, "UTF-8") + "&type=TXT",
			"application/dns-json", timeoutSec), StandardCharsets.UTF_8);
		JSONObject o = new JSONObject(body);
		int status = o.optInt("Status", 2);
		if (status != 0) throw new Exception(status == 3 ? "NXDOMAIN" : "DNS status " + status);
		JSONArray ans = o.optJSONArray("Answer");
		for (int i = 0; ans != null && i < ans.length(); i++) {
			String d = ans.getJSONObject(i).optInt("type") == 16 ? ans.getJSONObject(i).optString("data") : "";
			// "\"a\" \"b\"" joins to "ab".
			if (d.length() >= 2 && d.startsWith("\"") && d.endsWith("\"")) return verify(d.substring(1, d.length() - 1).replace("\" \"", ""), pubHex);
		}
		throw new Exception("no TXT record");
	}

	/** The manifest JSON m of {"m","k","sig"} when sig is pub's signature over m. */
	static String verify(String signed, String pubHex) throws Exception {
		try {
			JSONObject o = new JSONObject(signed);
			String m = o.getString("m");
			if (Keys.verify(pubHex, m.getBytes(StandardCharsets.UTF_8), o.getString("sig"))) return m;
		} catch (Exception e) {
			// any malformed part is a mismatch too
		}
		throw new Exception("bad signature");
	}

	static byte[] query(String name, int type) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] id = new byte[2];
		new SecureRandom().nextBytes(id);
		b.write(id, 0, 2);
		b.writeBytes(new byte[] {1, 0, 0, 1, 0, 0, 0, 0, 0, 0});
		for (String l : name.split("\\.")) {
			if (l.isEmpty()) continue;
			byte[] lb = l.getBytes(StandardCharsets.UTF_8);
			b.write(lb.length);
			b.write(lb, 0, lb.length);
		}
		b.writeBytes(new byte[] {0, 0, (byte) type, 0, 1});
		return b.toByteArray();
	}

	/** The first TXT record of a DNS answer, its character-strings joined. */
	static String txt(byte[] m) throws Exception {
		int rcode = m.length < 12 ? 2 : m[3] & 15;
		if (rcode != 0) throw new Exception(rcode == 3 ? "NXDOMAIN" : "DNS rcode " + rcode);
		List<byte[]> rr = new ArrayList<>();
		answers(m, 16, rr);
		if (rr.isEmpty()) throw new Exception("no TXT record");
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		byte[] d = rr.get(0);
		for (int p = 0; p < d.length; p += (d[p] & 255) + 1) s.write(d, p + 1, Math.min(d[p] & 255, d.length - p - 1));
		return s.toString(StandardCharsets.UTF_8);
	}

	/** Question name of DNS message m; adds the data of its answers of type t (0: A and AAAA) to out. */
	static String answers(byte[] m, int t, List<byte[]> out) {
		StringBuilder name = new StringBuilder();
		for (int p = 12; m[p] != 0; p += (m[p] & 255) + 1) {
			name.append(name.length() > 0 ? "." : "").append(new String(m, p + 1, m[p] & 255, StandardCharsets.ISO_8859_1));
		}
		int p = 12;
		for (int i = u16(m, 4); i > 0; i--) p = skip(m, p) + 4;
		for (int i = u16(m, 6); i > 0; i--) {
			p = skip(m, p);
			int type = u16(m, p), len = u16(m, p + 8);
			if (type == t || t == 0 && (type == 1 || type == 28)) out.add(java.util.Arrays.copyOfRange(m, p + 10, p + 10 + len));
			p += 10 + len;
		}
		return name.toString().toLowerCase();
	}

	static int u16(byte[] m, int p) {
		return (m[p] & 255) << 8 | m[p + 1] & 255;
	}

	private static int skip(byte[] m, int p) {
		while (m[p] != 0) {
			if ((m[p] & 0xC0) == 0xC0) return p + 2;
			p += (m[p] & 255) + 1;
		}
		return p + 1;
	}
}

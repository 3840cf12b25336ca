import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The build's resource step (run by Maven as `java build/Res.java <target dir> <framework-res.apk> <excluded sources>`):
 * copies the included sources, unpacks the AARs (classes into target/classes, resources rewritten for
 * Debian's aapt v1), links all resources with aapt, writes the R classes and Robolectric's
 * test_config.properties, and makes the backend replacement's TLS key store.
 */
public class Res {
    static Path T;

    public static void main(String[] args) throws Exception {
        T = Paths.get(args[0]);
        String framework = args[1];
        Set<String> excluded = new HashSet<>();
        if (args.length > 2) for (String s : args[2].split("[,\\s]+")) if (!s.isBlank()) excluded.add(s.trim());
        copySources(excluded);
        tls();
        List<Lib> libs = unpack();
        link(framework, libs);
    }

    /** src/main/java minus the files not yet in the build, into target/build-src. */
    static void copySources(Set<String> excluded) throws IOException {
        Path src = Paths.get("src/main/java"), dst = T.resolve("build-src");
        deleteTree(dst);
        try (Stream<Path> files = Files.walk(src)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                String rel = src.relativize(f).toString();
                if (excluded.contains(rel)) continue;
                Path out = dst.resolve(rel);
                Files.createDirectories(out.getParent());
                Files.copy(f, out);
            }
        }
    }

    /** Key store for the backend replacement (127.0.0.1 / localhost) and a trust store holding its certificate. */
    static void tls() throws Exception {
        Path dir = T.resolve("stub-tls");
        if (Files.exists(dir.resolve("trust.p12"))) return;
        Files.createDirectories(dir);
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        run(keytool, "-genkeypair", "-keystore", dir.resolve("server.p12").toString(), "-storetype", "PKCS12",
            "-storepass", "phantom", "-keypass", "phantom", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost");
        run(keytool, "-exportcert", "-keystore", dir.resolve("server.p12").toString(), "-storepass", "phantom",
            "-alias", "server", "-file", dir.resolve("server.crt").toString());
        run(keytool, "-importcert", "-noprompt", "-keystore", dir.resolve("trust.p12").toString(), "-storetype", "PKCS12",
            "-storepass", "phantom", "-alias", "server", "-file", dir.resolve("server.crt").toString());
    }

    record Lib(String pkg, Path res, Path rtxt) {}

    /** Each AAR: classes.jar (and libs/*.jar) into target/classes, res/ rewritten into target/aar-res/<name>. */
    static List<Lib> unpack() throws IOException {
        List<Lib> libs = new ArrayList<>();
        Path aars = T.resolve("aars");
        if (!Files.isDirectory(aars)) return libs;
        List<Path> files;
        try (Stream<Path> s = Files.list(aars)) { files = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
        for (Path aar : files) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path out = T.resolve("aar-res").resolve(name);
            Path marker = out.resolve(".unpacked");
            String pkg = null;
            if (!Files.exists(marker)) {
                deleteTree(out);
                Files.createDirectories(out);
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        String n = e.getName();
                        if (e.isDirectory()) continue;
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            try (InputStream in = zip.getInputStream(e)) { extractJar(in, T.resolve("classes")); }
                        } else if (n.startsWith("res/")) {
                            Path rel = Paths.get(n.substring(4));
                            String folder = rel.getName(0).toString();
                            Matcher v = Pattern.compile("-v(\\d+)").matcher(folder);
                            if (v.find() && Integer.parseInt(v.group(1)) >= 30) continue;
                            Path dst = out.resolve("res").resolve(rel);
                            Files.createDirectories(dst.getParent());
                            try (InputStream in = zip.getInputStream(e)) { Files.copy(in, dst); }
                        } else if (n.equals("R.txt") || n.equals("AndroidManifest.xml")) {
                            try (InputStream in = zip.getInputStream(e)) { Files.copy(in, out.resolve(n)); }
                        }
                    }
                }
                Files.writeString(marker, "");
            }
            Path manifest = out.resolve("AndroidManifest.xml");
            if (Files.exists(manifest)) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
                if (m.find()) pkg = m.group(1);
            }
            if (pkg != null) libs.add(new Lib(pkg, out.resolve("res"), out.resolve("R.txt")));
        }
        Map<String, String> macros = new HashMap<>();
        for (Lib l : libs) collectMacros(l.res, macros);
        for (Lib l : libs) if (Files.isDirectory(l.res)) rewrite(l.res, macros, l.res.getParent().resolve(".rewritten"));
        return libs;
    }

    static void extractJar(InputStream in, Path dir) throws IOException {
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.endsWith("module-info.class") || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA)")) continue;
            Path dst = dir.resolve(n);
            Files.createDirectories(dst.getParent());
            Files.copy(z, dst, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void collectMacros(Path res, Map<String, String> macros) throws IOException {
        if (!Files.isDirectory(res)) return;
        Pattern p = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : (Iterable<Path>) s.filter(x -> x.toString().endsWith(".xml"))::iterator) {
                Matcher m = p.matcher(Files.readString(f));
                while (m.find()) macros.put(m.group(1), m.group(2).trim());
            }
        }
    }

    /** The rewrites that Debian's aapt v1 needs (see shared/android-build.md). */
    static void rewrite(Path res, Map<String, String> macros, Path marker) throws IOException {
        if (Files.exists(marker)) return;
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : (Iterable<Path>) s.filter(x -> x.toString().endsWith(".xml"))::iterator) {
                String x = Files.readString(f), o = x;
                boolean values = f.getParent().getFileName().toString().startsWith("values");
                x = x.replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "");
                Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(x);
                StringBuilder sb = new StringBuilder();
                while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group(0))));
                m.appendTail(sb);
                x = sb.toString();
                if (values) {
                    x = x.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                    x = x.replaceAll("<attr name=\"android:lStar\"[^>]*/>", "<attr name=\"android_lStar\" format=\"float\"/>");
                    x = x.replaceAll("<attr (?:format=\"[^\"]*\" )?name=\"(android:[^\"]+)\"[^>]*?/>", "<attr name=\"$1\"/>");
                    x = x.replaceAll("<item name=\"android:lStar\">[^<]*</item>", "");
                    x = x.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
                } else {
                    x = x.replace("\"@id/", "\"@+id/");
                    x = x.replaceAll("\\s(android|app):lStar=\"[^\"]*\"", "");
                }
                if (!x.equals(o)) Files.writeString(f, x);
            }
        }
        Files.writeString(marker, "");
    }

    /** One aapt run over the app's res and every library's, then R classes and Robolectric's config. */
    static void link(String framework, List<Lib> libs) throws Exception {
        Path gen = T.resolve("generated-sources/r"), sym = T.resolve("r-txt");
        deleteTree(gen);
        Files.createDirectories(gen);
        Files.createDirectories(sym);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
            "-M", "src/main/AndroidManifest.xml", "-I", framework, "-J", gen.toString(), "-F", T.resolve("resources.ap_").toString(),
            "--output-text-symbols", sym.toString(), "-S", "src/main/res"));
        for (Lib l : libs) if (Files.isDirectory(l.res)) { cmd.add("-S"); cmd.add(l.res.toString()); }
        if (Files.isDirectory(Paths.get("src/main/assets"))) { cmd.add("-A"); cmd.add("src/main/assets"); }
        run(cmd.toArray(new String[0]));
        // Final values by "type name" from aapt's own R.txt.
        Map<String, String> values = new HashMap<>();
        for (String line : Files.readAllLines(sym.resolve("R.txt"))) {
            String[] p = line.split(" ", 4);
            if (p.length == 4) values.put(p[1] + " " + p[2], line);
        }
        Set<String> done = new HashSet<>(Set.of("ip.alexe.phantomtunnel"));
        for (Lib l : libs) {
            if (!Files.exists(l.rtxt) || !done.add(l.pkg)) continue;
            Map<String, StringBuilder> types = new TreeMap<>();
            for (String line : Files.readAllLines(l.rtxt)) {
                String[] p = line.split(" ", 4);
                if (p.length < 4) continue;
                String fin = values.get(p[1] + " " + p[2]);
                if (fin == null) continue;
                String[] q = fin.split(" ", 4);
                String decl = q[0].equals("int[]") ? "int[] " + q[2] + " = " + q[3] : "int " + q[2] + " = " + q[3];
                types.computeIfAbsent(q[1], k -> new StringBuilder()).append("    public static ").append(decl).append(";\n");
            }
            StringBuilder java = new StringBuilder("package " + l.pkg + ";\n\npublic final class R {\n");
            for (Map.Entry<String, StringBuilder> e : types.entrySet())
                java.append("  public static final class ").append(e.getKey()).append(" {\n").append(e.getValue()).append("  }\n");
            java.append("}\n");
            Path out = gen.resolve(l.pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, java);
        }
        Path cfg = T.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        String base = Paths.get("").toAbsolutePath().toString();
        Files.writeString(cfg, "android_merged_manifest=" + base + "/src/main/AndroidManifest.xml\n"
            + "android_resource_apk=" + T.toAbsolutePath().resolve("resources.ap_") + "\n"
            + (Files.isDirectory(Paths.get("src/main/assets")) ? "android_merged_assets=" + base + "/src/main/assets\n" : "")
            + "android_custom_package=ip.alexe.phantomtunnel\n");
    }

    static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path f : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(f);
        }
    }
}

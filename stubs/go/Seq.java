// Stand-in for gomobile's Java runtime class go.Seq (shipped inside a gomobile AAR): loads libgojni
// and releases a Go-side object once no Java proxy for its refnum is left.
package go;

import java.io.File;
import java.lang.ref.Cleaner;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

public class Seq {
	static {
		try {
			System.loadLibrary("gojni");
		} catch (UnsatisfiedLinkError e) {
			if (e.getMessage() == null || !e.getMessage().contains("another classloader")) throw e;
			loadCopy();
		}
	}

	private static final Cleaner cleaner = Cleaner.create();
	private static final Map<Integer, Integer> proxies = new HashMap<>();

	public interface Proxy {
		int incRefnum();
	}

	public static void touch() {
	}

	/** Counts p as a holder of refnum; the Go object is freed when the last holder is collected. */
	public static void trackGoRef(int refnum, Proxy p) {
		synchronized (proxies) {
			proxies.merge(refnum, 1, Integer::sum);
		}
		cleaner.register(p, () -> {
			synchronized (proxies) {
				if (proxies.merge(refnum, -1, Integer::sum) > 0) return;
				proxies.remove(refnum);
			}
			destroyRef(refnum);
		});
	}

	/** Called when Java hands refnum to Go; the Go side keeps its own reference, so nothing to count. */
	public static void incGoRef(int refnum, Proxy p) {
	}

	private static native void destroyRef(int refnum);

	// Another class loader of this JVM (e.g. a second Robolectric sandbox) holds the library: a JVM
	// binds a library file to one loader, so this loader loads its own copy.
	private static void loadCopy() {
		for (String dir : System.getProperty("java.library.path", "").split(File.pathSeparator)) {
			File f = new File(dir, System.mapLibraryName("gojni"));
			if (!f.isFile()) continue;
			try {
				Path copy = Files.createTempFile("gojni", ".so");
				copy.toFile().deleteOnExit();
				Files.copy(f.toPath(), copy, StandardCopyOption.REPLACE_EXISTING);
				System.load(copy.toString());
				return;
			} catch (java.io.IOException e) {
				throw new UnsatisfiedLinkError(e.toString());
			}
		}
		throw new UnsatisfiedLinkError("no gojni in java.library.path");
	}
}

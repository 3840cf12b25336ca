// Stands in for device features Robolectric lacks, installed before any app code runs:
// the "AndroidKeyStore" security provider (in-memory keys). Tests use @RunWith(HostRunner::class).
package stubhost;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.*;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

public class HostRunner extends RobolectricTestRunner {
    static { install(); }

    public HostRunner(Class<?> testClass) throws InitializationError { super(testClass); }

    /** Adds the host stand-ins to this JVM once. */
    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new KeyStoreProvider());
    }

    static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    public static final class KeyStoreProvider extends Provider {
        public KeyStoreProvider() {
            super("AndroidKeyStore", "1.0", "in-memory stand-in for the Android keystore");
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", AesGen.class.getName());
        }
    }

    /** KeyGenerator AES: takes android's KeyGenParameterSpec as opaque, stores a 256-bit key under its alias. */
    public static final class AesGen extends KeyGeneratorSpi {
        private String alias;
        private SecureRandom random = new SecureRandom();
        @Override protected void engineInit(SecureRandom r) { if (r != null) random = r; }
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r) {
            engineInit(r);
            try { alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec); }
            catch (ReflectiveOperationException e) { alias = null; }
        }
        @Override protected void engineInit(int keySize, SecureRandom r) { engineInit(r); }
        @Override protected SecretKey engineGenerateKey() {
            byte[] b = new byte[32];
            random.nextBytes(b);
            SecretKey k = new SecretKeySpec(b, "AES");
            if (alias != null) KEYS.put(alias, k);
            return k;
        }
    }

    /** KeyStore AndroidKeyStore: the process-wide in-memory key map; load/store do nothing. */
    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String a, char[] p) { return KEYS.get(a); }
        @Override public Certificate[] engineGetCertificateChain(String a) { return null; }
        @Override public Certificate engineGetCertificate(String a) { return null; }
        @Override public Date engineGetCreationDate(String a) { return KEYS.containsKey(a) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { KEYS.put(a, k); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String a) { KEYS.remove(a); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String a) { return KEYS.containsKey(a); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String a) { return KEYS.containsKey(a); }
        @Override public boolean engineIsCertificateEntry(String a) { return false; }
        @Override public String engineGetCertificateAlias(Certificate c) { return null; }
        @Override public void engineStore(OutputStream s, char[] p) {}
        @Override public void engineLoad(InputStream s, char[] p) {}
    }
}

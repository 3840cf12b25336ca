package ip.alexe.phantomtunnel

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Шифрованное хранилище секретов.
 * AES-256-GCM с ключом из AndroidKeyStore; зашифрованные значения лежат в отдельном prefs-файле.
 *
 * Если Keystore недоступен, [encrypt]/[decrypt] бросают. [getString] в этом случае отдаёт
 * сохранённое значение как есть, [putString] пробрасывает исключение вызывающему.
 */
object SecurePrefs {

    private const val KEYSTORE_ALIAS = "phantom_tunnel_v1"
    private const val PREFS_NAME = "pt_secure"
    private const val GCM_TAG_BITS = 128

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** AES-256-GCM ключ, создаётся при первом вызове внутри AndroidKeyStore. Бросает, если Keystore
     *  недоступен. */
    private fun keystoreKey(): SecretKey {
        // AndroidKeyStore must be loaded with a null parameter before aliases can be queried.
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // The key is created once per alias. A different alias cannot decrypt earlier values, and
        // getString then returns their stored base64 unchanged.
        if (!ks.containsAlias(KEYSTORE_ALIAS)) {
            val spec = KeyGenParameterSpec.Builder(
                KEYSTORE_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
                .apply { init(spec) }
                .generateKey()
        }
        return ks.getKey(KEYSTORE_ALIAS, null) as SecretKey
    }

    /** [plaintext] зашифрован Keystore-ключом; результат — base64 (iv || ciphertext). Бросает при недоступном Keystore. */
    private fun encrypt(plaintext: ByteArray): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the provider generates a fresh one on every call. Reusing an IV
        // under the same key would break GCM.
        cipher.init(Cipher.ENCRYPT_MODE, keystoreKey())
        val iv = cipher.iv // 12 байт
        val ciphertext = cipher.doFinal(plaintext)
        // iv + ciphertext (+ встроенный GCM-tag) — на диск идёт это.
        val combined = ByteArray(iv.size + ciphertext.size)
        System.arraycopy(iv, 0, combined, 0, iv.size)
        System.arraycopy(ciphertext, 0, combined, iv.size, ciphertext.size)
        // Example: 5 plaintext bytes give 12 IV + 5 + 16 tag = 33 bytes, which is 44 base64
        // characters.
        return Base64.encodeToString(combined, Base64.NO_WRAP)
    }

    /** Расшифровывает то, что производит [encrypt]. Бросает на ошибках формата или auth. */
    private fun decrypt(b64: String): ByteArray {
        val combined = Base64.decode(b64, Base64.NO_WRAP)
        // Первые 12 байт — IV, остальное — ciphertext с auth-тегом в хвосте.
        val iv = combined.copyOfRange(0, 12)
        // The 12-byte split must match the IV length produced by encrypt. Input shorter than 12
        // bytes throws here.
        val ciphertext = combined.copyOfRange(12, combined.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, keystoreKey(), GCMParameterSpec(GCM_TAG_BITS, iv))
        return cipher.doFinal(ciphertext)
    }

    /** Читает [key], расшифровывая прозрачно; [default], если нет. При ошибке расшифровки
     *  возвращает сохранённое значение без изменений. */
    fun getString(ctx: Context, key: String, default: String = ""): String {
        val value = prefs(ctx).getString(key, null) ?: return default
        // Any failure, whether bad base64, a short buffer, a tag mismatch or a Keystore error,
        // returns the raw stored string. Values that were never encrypted still read back this
        // way.
        return try { String(decrypt(value), Charsets.UTF_8) } catch (_: Exception) { value }
    }

    /** Пишет [value] зашифрованным под [key]. Если Keystore недоступен, исключение уходит вызывающему. */
    fun putString(ctx: Context, key: String, value: String) {
        val enc = encrypt(value.toByteArray(Charsets.UTF_8))
        // apply() updates memory at once but writes to disk asynchronously.
        prefs(ctx).edit().putString(key, enc).apply()
    }

    fun remove(ctx: Context, key: String) {
        prefs(ctx).edit().remove(key).apply()
    }
}

package ip.alexe.phantomtunnel

import android.content.Context
import ip.alexe.phantomtunnel.mobile.Mobile
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Очередь подписанных запросов на самоотзыв устройства, хранится шифрованной в SecurePrefs.
 * Запрос убирается из очереди после успеха или окончательного отказа сервера;
 * иначе доставка повторяется через RETRY_MS.
 */
object SelfRevokeQueue {
    private const val PREF = "pending_self_revokes"
    private const val RETRY_MS = 5 * 60 * 1000L

    internal fun load(context: Context): JSONArray =
        runCatching { JSONArray(SecurePrefs.getString(context, PREF)) }.getOrDefault(JSONArray())

    private fun save(context: Context, array: JSONArray) {
        SecurePrefs.putString(context, PREF, array.toString())
    }

    /** Кладёт в очередь запрос, подписанный ключом текущего устройства. Без ключа ничего не делает. */
    @Synchronized
    fun add(ctx: Context) {
        val keyHex = DeviceIdentity.keyHex(ctx).ifEmpty { return }
        val doc = JSONObject().put("pubKey", Mobile.devicePublicKey(keyHex)).put("sig", Mobile.signSelfRevoke(keyHex))
        // add and forget synchronize on the same object, so their read-modify-write cycles do not
        // drop each other's entries.
        save(ctx, load(ctx).put(doc))
    }

    /** Один доставщик на процесс: пока цикл идёт, повторный вызов ничего не запускает. */
    private val delivering = AtomicBoolean(false)

    fun deliver(ctx: Context) {
        val appCtx = ctx.applicationContext
        if (load(appCtx).length() == 0) return
        // Only the caller that flips the flag from false to true starts a loop.
        if (!delivering.compareAndSet(false, true)) return
        CoroutineScope(Dispatchers.IO).launch {
            // Флаг сбрасывается на любом выходе, иначе после исключения доставка
            // не запустилась бы снова до рестарта процесса.
            try {
                while (true) {
                    // The queue is reloaded every round, so requests added during the delay are
                    // picked up.
                    val array = load(appCtx)
                    for (i in 0 until array.length()) {
                        val doc = array.getJSONObject(i)
                        // Entries are removed by pubKey, so duplicates from repeated add calls all
                        // go at once.
                        if (send(appCtx, doc)) forget(appCtx, doc.getString("pubKey"))
                    }
                    if (load(appCtx).length() == 0) break
                    delay(RETRY_MS)
                }
            } finally {
                delivering.set(false)
            }
        }
    }

    @Synchronized
    internal fun forget(context: Context, pubKey: String) {
        val kept = JSONArray()
        val all = load(context)
        for (i in 0 until all.length()) if (all.getJSONObject(i).getString("pubKey") != pubKey) kept.put(all.get(i))
        save(context, kept)
    }

    /** true — запрос можно забыть: успех или окончательный 4xx (кроме 429).
     *  429, 5xx и сетевые ошибки дают false, запрос остаётся в очереди. */
    internal suspend fun send(context: Context, doc: JSONObject): Boolean {
        val p = context.getSharedPreferences("pt_prefs", Context.MODE_PRIVATE)
        return try {
            val base = SessionAuth.authBaseUrl(p.getString("server", "") ?: "", p.getString("auth_proxy_port", "") ?: "")
            Http.postJson(base + "/access/devices/self/revoke", doc, skipVerify = Dist.tlsSkip(p))
            true
        } catch (e: Http.HttpException) {
            // For example, 404 drops the request, while 429 or 503 keeps it for the next round.
            e.code in 400..499 && e.code != 429
        } catch (_: Exception) { false }
    }
}

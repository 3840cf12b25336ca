/*
 * Sends GET, POST and DELETE requests on the IO dispatcher through one of two lazily built OkHttp
 * clients. Each client's trust manager and hostname verifier first use the platform checks and, if
 * those reject, compare the server leaf certificate's SHA-256 with the pinned hash. Every request
 * method asks deviceHeader for a Phantom-Device signature, which is produced only for the listed
 * URL paths and only when identityProvider yields a non-empty seed. retryClock then sends the
 * request through executeWithRetry, and on a 401 carrying X-Phantom-Time it re-signs with that
 * server time once. Non-success status codes become HttpException, except in getRaw, which returns
 * the code and body.
 */
package ip.alexe.phantomtunnel

import ip.alexe.phantomtunnel.mobile.Mobile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLContext

import org.json.JSONArray
import org.json.JSONObject

/** HTTP helpers over OkHttp.
 *  Handles: TLS pinning, device-signed requests, JSON helpers, error mapping. */
object Http {

    // SHA-256 of the pinned server certificate's DER encoding.
    const val PINNED_SERVER_CERT_SHA256 =
        "4e8ebedad134b6a6b1fee290161207b3ecd5613190a097c8edb33f5ba2591dd5"

    /**
     * Platform default trust manager built from the system key store (null KeyStore); first()
     * throws NoSuchElementException if the factory yields no X509 manager.
     */
    private val systemTrustManager by lazy {
        val factory = javax.net.ssl.TrustManagerFactory
            .getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as java.security.KeyStore?)
        factory.trustManagers.filterIsInstance<javax.net.ssl.X509TrustManager>().first()
    }

    // Supplies the device seed used to sign requests; a null or empty seed leaves them unsigned.
    @Volatile
    var identityProvider: (() -> String?)? = null

    /**
     * A hostname the default verifier rejects is accepted only when the peer's leaf certificate
     * hashes to the pinned value; any exception while reading the certificates yields false.
     */
    private fun pinnedHostnameVerifier(): javax.net.ssl.HostnameVerifier =
        javax.net.ssl.HostnameVerifier { hostname, session ->
            val defaultVerifier = javax.net.ssl.HttpsURLConnection.getDefaultHostnameVerifier()
            if (defaultVerifier.verify(hostname, session)) return@HostnameVerifier true
            try {
                val leaf = session.peerCertificates.firstOrNull() as? X509Certificate
                    ?: return@HostnameVerifier false
                sha256Hex(leaf) == PINNED_SERVER_CERT_SHA256
            } catch (_: Exception) { false }
        }

    /**
     * System validation runs first; only when it throws CertificateException is the leaf, the
     * first chain element, compared with the pinned hash, and a match returns without error.
     */
    private fun pinnedTrustManager(allowAnyCert: Boolean): javax.net.ssl.X509TrustManager =
        object : javax.net.ssl.X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                try {
                    systemTrustManager.checkServerTrusted(chain, authType)
                    return
                } catch (e: CertificateException) {
                    val leaf = chain?.firstOrNull()
                    if (leaf != null && sha256Hex(leaf) == PINNED_SERVER_CERT_SHA256) return
                    if (!allowAnyCert) throw CertificateException(
                        "Certificate does not match pinned pt-server cert",
                    )
                }
            }
            // Reports the system trust manager's issuers, so the pin adds none of its own.
            override fun getAcceptedIssuers(): Array<X509Certificate> =
                systemTrustManager.acceptedIssuers
        }

    /**
     * Both clients are built on first use and then shared by all later requests.
     */
    private val client: OkHttpClient by lazy {
        buildClient(allowAnyCert = false)
    }

    private val insecureClient: OkHttpClient by lazy {
        buildClient(allowAnyCert = true)
    }

    private val jsonMedia = "application/json".toMediaType()

    /**
     * code holds the HTTP status; getJsonArray and delete put the body in the message, while
     * postJson uses the body's error field when present.
     */
    class HttpException(val code: Int, message: String) : Exception(message)

    suspend fun getJsonArray(
        url: String,
        headers: Map<String, String> = emptyMap(),
        skipVerify: Boolean = false,
    ): JSONArray = withContext(Dispatchers.IO) {
        val builder = Request.Builder().url(url)
        headers.forEach { (k, v) -> builder.addHeader(k, v) }
        deviceHeader("GET", url, null)?.let { builder.addHeader(it.first, it.second) }
        val resp = retryClock(builder.build(), "GET", url, null, activeClient(skipVerify))
        resp.use {
            // A missing body parses as an empty array, but a non-success status throws before
            // parsing; JSONArray throws JSONException if a success body is not an array.
            val body = it.body?.string() ?: "[]"
            if (!it.isSuccessful) throw HttpException(it.code, "HTTP ${it.code}: $body")
            JSONArray(body)
        }
    }

    suspend fun getRaw(
        url: String,
        headers: Map<String, String> = emptyMap(),
        skipVerify: Boolean = false,
    ): Pair<Int, String> = withContext(Dispatchers.IO) {
        val builder = Request.Builder().url(url)
        headers.forEach { (k, v) -> builder.addHeader(k, v) }
        deviceHeader("GET", url, null)?.let { builder.addHeader(it.first, it.second) }
        val resp = retryClock(builder.build(), "GET", url, null, activeClient(skipVerify))
        resp.use {
            // No status check here: the caller gets every code, and a null body becomes an empty
            // string.
            it.code to (it.body?.string() ?: "")
        }
    }

    suspend fun postJson(
        url: String,
        body: JSONObject?,
        headers: Map<String, String> = emptyMap(),
        skipVerify: Boolean = false,
        connectTimeoutSec: Long = 15,
    ): JSONObject = withContext(Dispatchers.IO) {
        // Derives a per-call client that keeps the base client's TLS settings and applies
        // connectTimeoutSec to both connect and read; the default 15 gives 15 s each.
        val client = activeClient(skipVerify).newBuilder()
            .connectTimeout(connectTimeoutSec, TimeUnit.SECONDS)
            .readTimeout(connectTimeoutSec,  TimeUnit.SECONDS)
            .build()
        // The same serialized string is both sent and signed, so the signature covers the
        // transmitted bytes.
        val bodyStr = body?.toString()
        val request = Request.Builder()
            .url(url)
            .post(bodyStr?.toRequestBody(jsonMedia) ?: run {
                // A null body posts zero bytes with no content type, since OkHttp's post() needs a
                // non-null body.
                ByteArray(0).toRequestBody(null)
            })
            .apply {
                headers.forEach { (k, v) -> addHeader(k, v) }
                deviceHeader("POST", url, bodyStr)?.let { (k, v) -> addHeader(k, v) }
            }
            .build()
        val resp = retryClock(request, "POST", url, bodyStr, client)
        resp.use {
            val text = it.body?.string() ?: ""
            if (!it.isSuccessful) {
                // The message is the JSON error field when the body is an object with a non-empty
                // one, otherwise "HTTP <code>"; e.g. a 403 with {"error":"denied"} throws the
                // message denied.
                val parsed = try { JSONObject(text) } catch (_: Exception) { null }
                throw HttpException(it.code, parsed?.optString("error")?.ifEmpty { null } ?: "HTTP ${it.code}")
            }
            // A success body that is empty or not a JSON object yields an empty JSONObject instead
            // of failing.
            runCatching { JSONObject(text) }.getOrDefault(JSONObject())
        }
    }

    suspend fun delete(
        url: String,
        headers: Map<String, String> = emptyMap(),
        skipVerify: Boolean = false,
        body: JSONObject? = null,
    ) = withContext(Dispatchers.IO) {
        val bodyStr = body?.toString()
        val builder = Request.Builder().url(url)
            .method("DELETE", bodyStr?.toRequestBody(jsonMedia))
        headers.forEach { (k, v) -> builder.addHeader(k, v) }
        deviceHeader("DELETE", url, bodyStr)?.let { builder.addHeader(it.first, it.second) }
        val resp = retryClock(builder.build(), "DELETE", url, bodyStr, activeClient(skipVerify))
        resp.use {
            // Success returns Unit; the body is read only to build the error message.
            if (!it.isSuccessful) throw HttpException(it.code, "HTTP ${it.code}: ${it.body?.string() ?: ""}")
        }
    }

    private fun activeClient(skipVerify: Boolean) = if (skipVerify) insecureClient else client

    // On a 401 carrying X-Phantom-Time, re-sign once with the server's timestamp
    // so a drifted device clock can still authenticate.
    private fun retryClock(
        request: Request,
        method: String,
        url: String,
        body: String?,
        client: OkHttpClient,
    ): okhttp3.Response {
        // executeWithRetry takes a factory because an OkHttp Call can be executed only once.
        val resp = executeWithRetry { client.newCall(request) }
        if (resp.code != 401) return resp
        // Without a parseable server time, or if signing fails, the original 401 response is
        // returned still open for the caller.
        val serverTs = resp.header("X-Phantom-Time")?.toLongOrNull() ?: return resp
        val newHeader = deviceHeader(method, url, body, serverTs) ?: return resp
        // Closed before the second attempt so its connection is released.
        resp.close()
        // header() replaces the earlier Phantom-Device value rather than adding a second one.
        return executeWithRetry {
            client.newCall(request.newBuilder().header(newHeader.first, newHeader.second).build())
        }
    }

    // Retries once after 800 ms on IOException (timeout, connection reset).
    private fun executeWithRetry(call: () -> okhttp3.Call): okhttp3.Response {
        return try { call().execute() } catch (_: java.io.IOException) {
            // Blocks the IO thread; a second IOException propagates to the caller.
            Thread.sleep(800)
            call().execute()
        }
    }

    private fun deviceHeader(method: String, url: String, body: String?, timestamp: Long = System.currentTimeMillis() / 1000): Pair<String, String>? {
        val protectedPath = url.contains("/access/") ||
            url.endsWith("/config") ||
            url.contains("/auth/v2/account") ||
            url.contains("/auth/v2/pair/approve") ||
            url.contains("/chat/") ||
            url.contains("/v1/console/device-ticket")
        if (!protectedPath) return null

        return try {
            // Null, meaning unsigned, when no provider is set or it returns null or an empty seed.
            val seed = identityProvider?.invoke()?.ifEmpty { null } ?: return null

            val uri = java.net.URI(url)
            val host = if (uri.port > 0) "${uri.host}:${uri.port}" else uri.host
            val query = if (uri.rawQuery != null) "?${uri.rawQuery}" else ""
            val pathQuery = "${uri.rawPath}$query"
            // The body is signed as lowercase hex of its UTF-8 bytes; e.g. {} becomes 7b7d, and no
            // body gives an empty string.
            val bodyHex = body?.toByteArray()?.joinToString("") { "%02x".format(it) } ?: ""
            val auth = Mobile.signDeviceHeader(seed, method, host, pathQuery, timestamp, bodyHex)
            "Phantom-Device" to auth
        } catch (_: Exception) { null }
    }

    /**
     * Each client gets its own SSLContext holding the single trust manager, which is also handed
     * to OkHttp next to the socket factory as its API requires.
     */
    private fun buildClient(allowAnyCert: Boolean): OkHttpClient {
        val trustManager = pinnedTrustManager(allowAnyCert)
        val trustManagers = arrayOf<javax.net.ssl.TrustManager>(trustManager)
        val sslCtx = SSLContext.getInstance("TLS")
        sslCtx.init(null, trustManagers, java.security.SecureRandom())
        return OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .sslSocketFactory(sslCtx.socketFactory, trustManager)
            .hostnameVerifier(pinnedHostnameVerifier())
            .build()
    }

    /**
     * Hashes the full DER encoding to lowercase hex, the same form as PINNED_SERVER_CERT_SHA256.
     */
    private fun sha256Hex(cert: X509Certificate): String {
        val digest = java.security.MessageDigest.getInstance("SHA-256")
        return digest.digest(cert.encoded).joinToString("") { "%02x".format(it) }
    }
}

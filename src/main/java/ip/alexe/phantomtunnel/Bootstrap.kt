package ip.alexe.phantomtunnel

import android.content.Context
import android.content.SharedPreferences
import ip.alexe.phantomtunnel.mobile.Mobile
import org.json.JSONObject

/**
 * Bootstrap manifest client.
 *
 * The signed manifest (servers, extra lookup names, update bases) is
 * fetched over DoH, plain DNS or HTTPS, verified against [PUBLIC_KEY] and
 * cached in prefs. When every attempt fails, the cached manifest stays.
 */
object Bootstrap {
  private const val TAG = "Bootstrap"
  private const val PREFS = "pt_prefs"

  private val defaultNames = listOf(
    "_phantom-boot.first.example",
    "_phantom-boot.second.example",
  )
  private val resolvers = listOf("1.1.1.1:53", "8.8.8.8:53", "9.9.9.9:53")

  // DoH endpoints for the bootstrap manifest fetch, IP literals first.
  private val dohEndpoints = listOf(
    "https://1.1.1.1/dns-query",   // Cloudflare, IP literal
    "https://8.8.8.8/resolve",     // Google, IP literal
    "https://cloudflare-dns.com/dns-query",
    "https://dns.google/resolve",
  )

  // Signed last-resort manifest: GitHub raw file and its jsDelivr mirror.
  private val httpsUrls = listOf(
    "https://raw.githubusercontent.com/example-owner/phantom-bootstrap/master/manifest.txt",
    "https://cdn.jsdelivr.net/gh/example-owner/phantom-bootstrap@master/manifest.txt",
  )

  /** Server addresses from the cached manifest whose transport is empty or matches [transport]. */
  fun cachedServers(ctx: Context, transport: String): List<String> = try {
    // An empty or invalid cached manifest makes JSONObject throw, and the result is an empty list.
    val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("boot_manifest", "") ?: ""
    val arr = JSONObject(raw).optJSONArray("s")
    if (arr == null) emptyList() else buildList {
      for (i in 0 until arr.length()) {
        val s = arr.optJSONObject(i) ?: continue
        val addr = s.optString("a", "")
        if (addr.isBlank()) continue
        val t = s.optString("t", "")
        // A server with a blank transport is offered for every transport.
        if (t.isBlank() || t == transport) add(addr)
      }
    }
  } catch (e: Exception) { android.util.Log.w(TAG, "cached servers: ${e.message}"); emptyList() }

  /** Time budget in milliseconds for each fetch phase, shared across all of its attempts;
   * every phase starts its own budget. */
  private const val PHASE_BUDGET_MS = 12_000L

  /**
   * Checked only before each attempt, so one already running can overrun. Example: a phase started
   * 12,500 ms ago is expired.
   */
  private fun phaseExpired(startNs: Long): Boolean =
    (System.nanoTime() - startNs) / 1_000_000 > PHASE_BUDGET_MS

  private fun names(prefs: SharedPreferences): List<String> {
    val list = defaultNames.toMutableList()
    try {
      prefs.getString("boot_manifest", "")
        ?.let { JSONObject(it).optJSONArray("d") }?.let { arr ->
          for (i in 0 until arr.length()) {
            // Extra names go after the defaults, trimmed, with blanks and duplicates skipped. An
            // empty or invalid manifest leaves only the defaults.
            arr.optString(i, "").trim().takeIf { it.isNotEmpty() && it !in list }?.let(list::add)
          }
        }
    } catch (e: Exception) { android.util.Log.w(TAG, "manifest domains: ${e.message}") }
    return list
  }

  suspend fun refresh(context: Context) {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val current = prefs.getLong("boot_generation", 0L)
    var lastError: Exception? = null
    // Parse failures are caught here and return false, so a malformed reply just moves on to the
    // next attempt.
    fun accept(json: String, source: String): Boolean = try {
      val obj = JSONObject(json)
      val gen = obj.optLong("g", 0L)
      // A missing or zero generation is rejected. One no newer than the cached one counts as
      // success without rewriting the cache, so an older manifest never replaces a newer one.
      if (gen <= 0L) false
      else if (gen <= current) { android.util.Log.i(TAG, "cached generation $current is current ($source)"); true }
      else {
        prefs.edit()
          .putString("boot_manifest", json)
          .putLong("boot_generation", gen)
          .putLong("boot_fetched_at", System.currentTimeMillis())
          .putString("boot_source", source)
          .apply()
        val sv = obj.optJSONArray("s")
        android.util.Log.i(TAG, "fetched generation $gen, ${sv?.length() ?: 0} server(s), via $source"); true
      }
    } catch (e: Exception) { lastError = e; android.util.Log.w(TAG, "$source: ${e.message}"); false }

    // Stage 1: DoH.
    kotlin.run {
      val t0 = System.nanoTime()
      // With no extra names in the manifest, this stage makes at most 2 names × 4 endpoints = 8
      // attempts.
      for (d in names(prefs)) for (r in dohEndpoints) {
        if (phaseExpired(t0)) return@run
        // A plain return ends refresh on the first accepted manifest; return@run only ends this
        // stage.
        try { if (accept(Mobile.fetchBootstrapDoH(d, r, PUBLIC_KEY, 6), "$d via DoH $r")) return }
        catch (e: Exception) { lastError = e; android.util.Log.w(TAG, "$d via DoH $r: ${e.message}") }
      }
    }
    // Stage 2: plain DNS through the listed resolvers.
    kotlin.run {
      val t0 = System.nanoTime()
      for (d in names(prefs)) for (r in resolvers) {
        if (phaseExpired(t0)) return@run
        try { if (accept(Mobile.fetchBootstrap(d, r, PUBLIC_KEY, 6), "$d via $r")) return }
        catch (e: Exception) { lastError = e; android.util.Log.w(TAG, "$d via $r: ${e.message}") }
      }
    }
    // Stage 3: signed manifest over HTTPS.
    kotlin.run {
      val t0 = System.nanoTime()
      for (u in httpsUrls) {
        if (phaseExpired(t0)) return@run
        try {
          val (code, json) = Http.getRaw(u, emptyMap(), false)
          // Only a 200 body is passed on for signature verification.
          if (code != 200) error("HTTP $code")
          if (accept(Mobile.verifyBootstrap(json, PUBLIC_KEY), u)) return
        } catch (e: Exception) { lastError = e; android.util.Log.w(TAG, "$u: ${e.message}") }
      }
    }
    android.util.Log.w(TAG, "no bootstrap manifest: ${lastError?.message ?: "no attempts"}") // keep last good
  }

  /** Signed update base URLs from the current manifest ("u" field),
   * limited to https URLs without a trailing slash. */
  fun updateBases(ctx: Context): List<String> = try {
    val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val raw = prefs.getString("boot_manifest", "") ?: ""
    val arr = JSONObject(raw).optJSONArray("u")
    if (arr == null) emptyList() else buildList {
      for (i in 0 until arr.length()) {
        val u = arr.optString(i, "").trim().trimEnd('/')
        if (u.startsWith("https://")) add(u)
      }
    }.distinct()
  } catch (e: Exception) { android.util.Log.w(TAG, "update bases: ${e.message}"); emptyList() }

  // Pinned public key that bootstrap manifests are verified against.
  const val PUBLIC_KEY =
    "a7006f6e0ed23dbacc694150b4c99b63afa01aff06eecd356406219a0e193f53"
  const val KID = "boot-2026-01"
}

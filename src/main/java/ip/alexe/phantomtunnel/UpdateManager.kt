package ip.alexe.phantomtunnel

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Self-hosted APK update — no Play Store.
 *
 * Checks `<updateBaseUrl>/v1/update/android`, and if a newer version is
 * advertised, downloads the APK into the cache dir and posts a
 * notification that, on tap, opens the system installer.
 *
 * [checkInBackground] runs a check; if an update is available it starts
 * downloading the APK right away — over any network unless the active
 * connection is metered (mobile data), where it keeps asking first.
 *
 * Update bases come from the stored "update_base_url" and [Bootstrap] —
 * never from a hardcoded domain.
 */
object UpdateManager {

    private const val TAG = "UpdateManager"
    private const val CHANNEL_ID = "app_update"
    private const val NOTIF_ID = 1001
    private const val NOTIF_ID_OFFER = 1002
    private const val APK_FILE_NAME = "phantom-tunnel-update.apk"

    // Single-run guard: stops parallel checks (e.g. a double-tap) from
    // downloading the same APK twice into the same file.
    private val running = AtomicBoolean(false)

    // Version of the APK cached by an earlier pass, so
    // [publishCachedUpdate] can surface it as READY.
    private const val PREF_DOWNLOADED_VERSION_CODE = "app_update_downloaded_version_code"
    private const val PREF_DOWNLOADED_VERSION_NAME = "app_update_downloaded_version_name"
    // When a check first saw a newer build than the installed one;
    // feeds [UpdateStatus.urgency].
    private const val PREF_OUTDATED_SINCE = "app_update_outdated_since"
    // The manifest's versionCode of the last advertised update. Cleared
    // on an up-to-date check so it never outlives the update it described.
    private const val PREF_OFFERED_VERSION_CODE = "app_update_offered_version_code"
    // The manifest's minVersionCode of the last advertised update.
    private const val PREF_MIN_VERSION_CODE = "app_update_min_version_code"

    /**
     * Background check: surfaces a cached update, then checks and
     * downloads only when policy allows: automatically on non-metered
     * networks, otherwise waits for [downloadNow].
     */
    fun checkInBackground(context: Context) {
        val appCtx = context.applicationContext
        // Surface an already-downloaded update before the new check
        // concludes. A stale entry is cleared by the check itself when
        // the manifest no longer offers a newer version.
        publishCachedUpdate(appCtx)
        start(appCtx, downloadRequested = false, notify = false)
    }

    /** Explicit check; the result is reported with notify set. */
    fun checkNow(context: Context) {
        start(context.applicationContext, downloadRequested = false, notify = true)
    }

    /** Check and download the update even on a metered network, then post the install notification. */
    fun downloadNow(context: Context) {
        start(context.applicationContext, downloadRequested = true, notify = true)
    }

    /**
     * Blocking check for callers on a background thread.
     * Single-run-guarded: returns false when a check is already
     * running, true when this call ran the check (even when it ends in a
     * FAILED status).
     */
    fun checkBlocking(context: Context): Boolean {
        if (!running.compareAndSet(false, true)) return false
        try {
            val appCtx = context.applicationContext
            publishCachedUpdate(appCtx)
            check(context.applicationContext, downloadRequested = false, notify = false)
        } finally {
            running.set(false)
        }
        return true
    }

    private fun start(appCtx: Context, downloadRequested: Boolean, notify: Boolean) {
        if (!running.compareAndSet(false, true)) {
            Log.d(TAG, "check already running — skipping")
            UpdateStatus.set(UpdateStatus.State.ALREADY_RUNNING, notify = notify)
            return
        }
        UpdateStatus.set(UpdateStatus.State.CHECKING, notify = notify)
        Thread({
            try {
                check(appCtx, downloadRequested, notify)
            } finally {
                running.set(false)
            }
        }, TAG).start()
    }

    /**
     * Surface a download a previous pass already completed, so a cached
     * update shows as READY before any check runs. Without a remembered
     * downloaded version newer than the installed one it is a no-op.
     */
    private fun publishCachedUpdate(ctx: Context) {
        val prefs = ctx.getSharedPreferences("pt_prefs", Context.MODE_PRIVATE)
        val code = prefs.getInt(PREF_DOWNLOADED_VERSION_CODE, 0)
        if (code <= 838) return
        val file = File(File(ctx.cacheDir, "updates"), APK_FILE_NAME)
        if (!file.exists() || file.length() <= 0L) return
        val name = prefs.getString(PREF_DOWNLOADED_VERSION_NAME, "") ?: ""
        // The offered code is the newer of the two — a cached APK can be
        // newer than what was last advertised.
        val offered = maxOf(code, prefs.getInt(PREF_OFFERED_VERSION_CODE, 0))
        val urgency = urgency(prefs, offered)
        UpdateStatus.set(UpdateStatus.State.READY, name)
        UpdateStatus.offer(
            UpdateStatus.Offer(name, UpdateStatus.Phase.READY, urgency),
        )
    }

    private fun check(ctx: Context, downloadRequested: Boolean, notify: Boolean) {
        val prefs = ctx.getSharedPreferences("pt_prefs", Context.MODE_PRIVATE)

        val bases = buildList {
            prefs.getString("update_base_url", "")?.takeIf { it.isNotBlank() }?.let(::add)
            addAll(Bootstrap.updateBases(ctx))
        }.distinct()
        if (bases.isEmpty()) {
            Log.d(TAG, "no update base from /config or bootstrap — self-update not configured")
            UpdateStatus.set(UpdateStatus.State.NOT_CONFIGURED, notify = notify)
            return
        }

        try {
            var body: String? = null
            for (base in bases) {
                val url = manifestUrl(base) ?: continue
                // An unreachable base counts as no answer, so the next one is tried.
                body = try { httpGet(url) } catch (e: Exception) { Log.d(TAG, "manifest: ${e.message}"); null }
                if (body != null) break
            }
            if (body == null) {
                UpdateStatus.set(UpdateStatus.State.FAILED, notify = notify)
                return
            }

            val json = JSONObject(body)
            val remoteVersionCode = json.optInt("versionCode", 0)
            val remoteVersionName = json.optString("versionName", "")
            val url = json.optString("url", "")
            val sha256 = json.optString("sha256", "")
            val minVersionCode = json.optInt("minVersionCode", 0)

            if (remoteVersionCode <= 0 || url.isEmpty()) {
                Log.w(TAG, "manifest has no usable versionCode/url: ${body.take(200)}")
                UpdateStatus.set(UpdateStatus.State.FAILED, notify = notify)
                return
            }

            if (remoteVersionCode <= 838) {
                Log.d(TAG, "up to date (have 838, offered $remoteVersionCode)")
                // Any cached APK is obsolete now — clear it before
                // declaring up to date.
                discardCachedApk(ctx, prefs)
                prefs.edit()
                    .remove(PREF_OUTDATED_SINCE)
                    .remove(PREF_MIN_VERSION_CODE)
                    .remove(PREF_OFFERED_VERSION_CODE)
                    .apply()
                UpdateStatus.set(UpdateStatus.State.UP_TO_DATE, notify = notify)
                UpdateStatus.offer(null)
                return
            }

            // Remember what the manifest offers; the outdated-since
            // baseline is set the first time a newer build is seen.
            prefs.edit()
                .putInt(PREF_MIN_VERSION_CODE, minVersionCode)
                .putInt(PREF_OFFERED_VERSION_CODE, remoteVersionCode)
                .apply {
                    if (prefs.getLong(PREF_OUTDATED_SINCE, 0L) == 0L) {
                        putLong(PREF_OUTDATED_SINCE, System.currentTimeMillis())
                    }
                }
                .apply()
            val urgency = urgency(prefs, remoteVersionCode)

            val updatesDir = File(ctx.cacheDir, "updates")
            val file = File(updatesDir, APK_FILE_NAME)

            // Same version already downloaded by an earlier pass? It is
            // re-verified against the current manifest before reuse.
            val alreadyDownloaded =
                prefs.getInt(PREF_DOWNLOADED_VERSION_CODE, 0) == remoteVersionCode &&
                    file.exists() && file.length() > 0L

            var verifiedInPlace = false
            if (alreadyDownloaded) {
                // A cached APK must match the current manifest's sha256 —
                // otherwise it is discarded and downloaded again below.
                verifiedInPlace = verifies(file, sha256)
                if (!verifiedInPlace) {
                    Log.w(TAG, "cached APK does not match the manifest — discarding")
                    file.delete()
                    prefs.edit().remove(PREF_DOWNLOADED_VERSION_CODE).apply()
                }
            }

            // Not downloaded and downloads not allowed right now — a fresh download
            // only starts on an explicit request (waiting phase).
            if (!verifiedInPlace && !mayDownloadUnattended(ctx, downloadRequested)) {
                notifyDownloadOffer(ctx, remoteVersionName)
                UpdateStatus.set(UpdateStatus.State.WAITING_TO_DOWNLOAD, remoteVersionName, notify)
                publishOffer(remoteVersionName, urgency, UpdateStatus.Phase.AVAILABLE)
                return
            }

            // Download a fresh APK.
            if (!verifiedInPlace) {
                publishOffer(remoteVersionName, urgency, UpdateStatus.Phase.DOWNLOADING, 0)

                val dlOk = download(url, file) { percent ->
                    UpdateStatus.progress(percent)
                }
                if (!dlOk) {
                    Log.w(TAG, "download failed for v$remoteVersionName")
                    UpdateStatus.set(UpdateStatus.State.FAILED, remoteVersionName, notify)
                    publishOffer(remoteVersionName, urgency, UpdateStatus.Phase.FAILED)
                    return
                }

                // Verify the local APK candidate.
                if (!verifies(file, sha256)) {
                    Log.w(TAG, "downloaded APK does not match the manifest — discarding")
                    file.delete()
                    UpdateStatus.set(UpdateStatus.State.FAILED, remoteVersionName, notify)
                    publishOffer(remoteVersionName, urgency, UpdateStatus.Phase.FAILED)
                    return
                }
                prefs.edit()
                    .putInt(PREF_DOWNLOADED_VERSION_CODE, remoteVersionCode)
                    .putString(PREF_DOWNLOADED_VERSION_NAME, remoteVersionName)
                    .apply()
            }

            notifyReadyToInstall(ctx, file, remoteVersionName)
            UpdateStatus.set(UpdateStatus.State.READY, remoteVersionName, notify)
            publishOffer(remoteVersionName, urgency, UpdateStatus.Phase.READY)
        } catch (t: Exception) {
            Log.w(TAG, "check: ${t.message}")
            UpdateStatus.set(UpdateStatus.State.FAILED, notify = notify)
            // An offer stuck in DOWNLOADING is marked FAILED.
            UpdateStatus.offer.value?.let { active ->
                if (active.phase == UpdateStatus.Phase.DOWNLOADING) {
                    UpdateStatus.offer(
                        active.copy(phase = UpdateStatus.Phase.FAILED, progress = -1),
                    )
                }
            }
        }
    }

    /** Deletes the cached APK and its `.part` sibling and forgets the downloaded version. */
    private fun discardCachedApk(ctx: Context, prefs: SharedPreferences) {
        val file = File(File(ctx.cacheDir, "updates"), APK_FILE_NAME)
        var freed = 0L
        for (f in listOf(file, File(file.parentFile, file.name + ".part"))) {
            if (f.exists()) {
                freed += f.length()
                f.delete()
            }
        }
        if (prefs.contains(PREF_DOWNLOADED_VERSION_CODE)) {
            prefs.edit().remove(PREF_DOWNLOADED_VERSION_CODE).apply()
        }
        if (freed > 0L) {
            Log.d(TAG, "cleared ${freed / 1048576} MB of cached APK")
        }
    }

    /** Urgency of [offeredCode] from the stored minimum version and
     *  outdated-since time. */
    private fun urgency(prefs: SharedPreferences, offeredCode: Int): UpdateStatus.Urgency =
        UpdateStatus.urgency(
            838,
            offeredCode,
            prefs.getInt(PREF_MIN_VERSION_CODE, 0),
            prefs.getLong(PREF_OUTDATED_SINCE, 0L),
            System.currentTimeMillis(),
        )

    /** Publishes the update offer in [phase]. */
    private fun publishOffer(
        version: String,
        urgency: UpdateStatus.Urgency,
        phase: UpdateStatus.Phase,
        progress: Int = -1,
    ) {
        UpdateStatus.offer(
            UpdateStatus.Offer(version, phase, urgency, progress),
        )
    }

    /**
     * User-confirmed install (Install button). Returns false when the
     * cached APK is missing or the installer intent cannot be started.
     */
    fun installReady(context: Context): Boolean {
        val file = File(File(context.cacheDir, "updates"), APK_FILE_NAME)
        if (!file.exists() || file.length() <= 0L) {
            UpdateStatus.set(UpdateStatus.State.FAILED, notify = false)
            return false
        }
        return try {
            context.startActivity(installIntent(context, file))
            true
        } catch (e: Exception) {
            Log.w(TAG, "install intent failed: ${e.message}")
            false
        }
    }

    /** ACTION_VIEW + FileProvider installer intent for a cached APK. */
    private fun installIntent(ctx: Context, file: File): Intent {
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", file)
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    /**
     * True when the active connection is metered (mobile data). Unknown
     * (no connectivity service, or a failing probe) counts as metered —
     * the conservative default: an update asks before downloading
     * instead of silently eating data.
     */
    private fun isMetered(ctx: Context): Boolean {
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return true
        return runCatching { cm.isActiveNetworkMetered }.getOrDefault(true)
    }

    /** Whether a download may start now on the current network. */
    private fun mayDownloadUnattended(ctx: Context, downloadRequested: Boolean): Boolean =
        mayDownloadUnattended(isMetered(ctx), downloadRequested)

    /**
     * Notification offering the download; a tap sends the download
     * broadcast to [UpdateDownloadReceiver].
     */
    private fun notifyDownloadOffer(ctx: Context, version: String) {
        try {
            // Explicit receiver intent.
            val tapIntent = Intent(ctx, UpdateDownloadReceiver::class.java).apply {
                action = "ip.alexe.phantomtunnel.action.DOWNLOAD_UPDATE"
            }
            val tapPending = PendingIntent.getBroadcast(
                ctx, NOTIF_ID_OFFER, tapIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID, ctx.getString(R.string.update_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT,
                ),
            )
            val title = if (version.isEmpty()) {
                ctx.getString(R.string.update_available)
            } else {
                ctx.getString(R.string.update_available_version, version)
            }
            val notification = NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_vpn_status)
                .setContentTitle(title)
                .setContentText(ctx.getString(R.string.update_tap_download))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(tapPending)
                .setAutoCancel(true)
                .build()
            nm.notify(NOTIF_ID_OFFER, notification)
        } catch (e: Exception) { Log.w(TAG, "offer notify failed: ${e.message}") }
    }

    private fun notifyReadyToInstall(ctx: Context, file: File, version: String) {
        try {
            val pending = PendingIntent.getActivity(
                ctx, NOTIF_ID, installIntent(ctx, file),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID, ctx.getString(R.string.update_channel_name),
                    NotificationManager.IMPORTANCE_HIGH,
                ),
            )
            val title = if (version.isEmpty()) {
                ctx.getString(R.string.update_ready)
            } else {
                ctx.getString(R.string.update_ready_version, version)
            }
            val n = NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_vpn_status)
                .setContentTitle(title)
                .setContentText(ctx.getString(R.string.update_tap_install))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build()
            nm.notify(NOTIF_ID, n)
        } catch (e: Exception) { Log.w(TAG, "notify failed: ${e.message}") }
    }

    // --- Networking (no auth headers) ----------------------------------------

    /** GETs the manifest body; null on a non-200 response. */
    private fun httpGet(url: String): String? {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        return try {
            if (conn.responseCode != 200) {
                Log.d(TAG, "manifest: HTTP ${conn.responseCode}")
                null
            } else conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    /** Downloads [url] into a `.part` sibling and renames it to
     *  [finalFile] on success; false on a non-200 response, a failed
     *  rename or any error. */
    private fun download(
        url: String,
        finalFile: File,
        onProgress: (Int) -> Unit = {},
    ): Boolean {
        val partial = File(finalFile.parentFile, finalFile.name + ".part")
        return try {
            finalFile.parentFile?.mkdirs()
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 15000
            conn.readTimeout = 60000
            try {
                if (conn.responseCode != 200) {
                    Log.w(TAG, "download: HTTP ${conn.responseCode}")
                    partial.delete()
                    return false
                }
                // Progress is only reported when the content length is known.
                val expected = conn.contentLengthLong
                var written = 0L
                var lastPercent = -1
                conn.inputStream.use { input ->
                    partial.outputStream().use { output ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            output.write(buf, 0, n)
                            written += n
                            if (expected > 0) {
                                val percent = (written * 100 / expected).toInt()
                                    .coerceIn(0, 100)
                                if (percent != lastPercent) {
                                    lastPercent = percent
                                    onProgress(percent)
                                }
                            }
                        }
                    }
                }
                finalFile.delete()
                val renamed = partial.renameTo(finalFile)
                if (!renamed) {
                    Log.w(TAG, "downloaded but could not move ${partial.name} into place")
                }
                return renamed
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            Log.w(TAG, "download exception: ${e.message}")
            partial.delete()
            false
        }
    }

    /** SHA256 of [file] as lowercase hex; empty string on IO error. */
    internal fun sha256Hex(file: File): String = try {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { ins ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = ins.read(buf); if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        md.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    } catch (e: Exception) {
        ""
    }

    /** True when [file]'s SHA-256 matches [expectedSha256]; an empty
     *  expected hash accepts any file. */
    private fun verifies(file: File, expectedSha256: String): Boolean =
        matchesDigest(expectedSha256, sha256Hex(file))

    /** Pure logic of the digest rule. */
    internal fun matchesDigest(expected: String, actual: String): Boolean {
        val trimmed = expected.trim()
        return trimmed.isEmpty() ||
            trimmed.equals(actual.trim(), ignoreCase = true)
    }

    /** Pure policy for downloads the user did not explicitly start: a
     *  metered link needs an explicit request. */
    internal fun mayDownloadUnattended(
        metered: Boolean,
        downloadRequested: Boolean,
    ): Boolean = downloadRequested || !metered

    /**
     * Manifest endpoint derived from the update base: a base without
     * scheme gets `https://` prepended, a scheme is kept verbatim,
     * trailing slashes are dropped. Blank bases resolve to no URL.
     */
    internal fun manifestUrl(updateBaseUrl: String): String? {
        val base = updateBaseUrl.trim().trimEnd('/')
        if (base.isEmpty()) return null
        val withScheme = if ("://" in base) base else "https://$base"
        return "$withScheme/v1/update/android"
    }

    /**
     * Schedules the daily update check job. Does not run a check itself.
     */
    fun scheduleDailyCheck(context: Context) {
        UpdateCheckJob.schedule(context.applicationContext)
    }
}

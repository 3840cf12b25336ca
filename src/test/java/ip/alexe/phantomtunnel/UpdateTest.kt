/*
 * Tests the app's update checker against stub backend servers: manual, blocking and background
 * checks, the daily job schedule, SHA-256 checking, metered-network offers and urgency levels.
 * Each check runs on a thread named "UpdateManager" and reports through UpdateStatus, whose info
 * and offer values the tests poll or collect. The update base URL and network type are set before
 * each check, and the downloaded APK sits in the cache's "updates" folder. When a step needs its
 * own server, that server is started per test and closed by use.
 */
package ip.alexe.phantomtunnel

import android.app.Application
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import stubhost.Backend
import stubhost.HostRunner
import stubserver.BackendServer

@RunWith(HostRunner::class)
class UpdateTest {

    private val ctx: Application = RuntimeEnvironment.getApplication()
    /**
     * The path where the checker keeps a downloaded APK; tests create or delete it to stand in for
     * a cached update.
     */
    private val apk get() = File(File(ctx.cacheDir, "updates"), "phantom-tunnel-update.apk")
    private val nm get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))

    /**
     * commit() writes at once, so the checker thread sees the base URL as soon as it starts.
     */
    private fun useBase(port: Int) =
        ctx.getSharedPreferences("pt_prefs", Context.MODE_PRIVATE).edit()
            .putString("update_base_url", "https://127.0.0.1:$port").commit()

    /**
     * The active network type decides whether a check downloads at once on Wi-Fi or only offers
     * the update on mobile.
     */
    private fun network(type: Int) =
        shadowOf(ctx.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED),
        )

    /** Waits until the check thread has finished with [state]. */
    private fun awaitDone(state: UpdateStatus.State): UpdateStatus.Info {
        val end = System.currentTimeMillis() + 15_000
        // Matching the state is not enough, because the thread may still be writing files or
        // notifications, so the loop also waits until no live "UpdateManager" thread remains, for
        // up to 15 seconds.
        while (UpdateStatus.info.value?.state != state ||
            Thread.getAllStackTraces().keys.any { it.name == "UpdateManager" && it.isAlive }
        ) {
            assertTrue("still ${UpdateStatus.info.value}", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
        return UpdateStatus.info.value!!
    }

    /** FileProvider keeps its roots for the process; each Robolectric test has a new data folder. */
    @Before fun forgetFileProviderRoots() =
        FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; (get(null) as MutableMap<*, *>).clear() }

    /**
     * Starts a separate stub server with the keystore path from a system property, applies the
     * test's options, and returns it for use so it is closed afterwards.
     */
    private fun server(o: BackendServer.Options.() -> Unit) = BackendServer.start(BackendServer.Options().apply {
        keystore = System.getProperty("phantom.stub.keystore"); o()
    })

    @Test fun manualCheckUpToDateDropsCachedApk() {
        server { updateVersionCode = 838 }.use { s ->
            // The set base refuses connections; the check goes on to the bootstrap manifest's base.
            useBase(1)
            apk.parentFile!!.mkdirs(); apk.writeText("old")
            ctx.getSharedPreferences("pt_prefs", Context.MODE_PRIVATE).edit()
                .putString("boot_manifest", """{"u":["https://127.0.0.1:${s.authPort}"]}""")
                .putInt("app_update_downloaded_version_code", 839).commit()
            UpdateManager.checkNow(ctx)
            // The server offers 838, so the result is up to date with an empty version, and the
            // cached APK and its record are dropped.
            assertEquals(UpdateStatus.Info(UpdateStatus.State.UP_TO_DATE, "", true), awaitDone(UpdateStatus.State.UP_TO_DATE))
            assertNull(UpdateStatus.offer.value)
            assertFalse(apk.exists())
        }
    }

    @Test fun dailyJobDownloadsVerifiesAndNotifiesInstall() {
        UpdateManager.scheduleDailyCheck(ctx)
        // Exactly one job may be pending, which checks that scheduling does not add duplicates.
        val job = ctx.getSystemService(JobScheduler::class.java).allPendingJobs.single()
        assertEquals(UpdateCheckJob::class.java.name, job.service.className)
        assertEquals(TimeUnit.DAYS.toMillis(1), job.intervalMillis)

        useBase(Backend.authPort())
        network(ConnectivityManager.TYPE_WIFI)
        // On Wi-Fi, the blocking check downloads right away and returns true once the APK is
        // verified.
        assertTrue(UpdateManager.checkBlocking(ctx))
        assertEquals(UpdateStatus.Info(UpdateStatus.State.READY, "1.0.839", false), UpdateStatus.info.value)
        assertEquals("PhantomTunnel update 839\n", apk.readText())
        val install = shadowOf(nm.getNotification(1001).contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The install intent opens the APK through the FileProvider content URI with the Android
        // package MIME type, not through a file path.
        assertEquals("content://ip.alexe.phantomtunnel.fileprovider/updates/phantom-tunnel-update.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test fun sha256MismatchIsRefused() {
        // Sixty-four zeros cannot match the served APK's hash, so the download is refused.
        server { updateSha256 = "0".repeat(64) }.use { s ->
            useBase(s.authPort)
            network(ConnectivityManager.TYPE_WIFI)
            UpdateManager.checkNow(ctx)
            assertEquals(UpdateStatus.Info(UpdateStatus.State.FAILED, "1.0.839", true), awaitDone(UpdateStatus.State.FAILED))
            assertEquals(UpdateStatus.Phase.FAILED, UpdateStatus.offer.value?.phase)
            assertFalse(apk.exists())
            // Notification 1001 is the install notice, so a refused download must not post it.
            assertNull(nm.getNotification(1001))
        }
    }

    /** Metered: offer (AVAILABLE) and its notification; the tap's receiver downloads (DOWNLOADING with progress,
     *  READY); the cached APK is offered again by the next background check. */
    @Test fun meteredOfferPhasesAndReceiverDownload() {
        useBase(Backend.authPort())
        network(ConnectivityManager.TYPE_MOBILE)
        val seen = mutableListOf<UpdateStatus.Offer?>()
        // The Unconfined dispatcher runs the collector on the emitting thread, so each phase is
        // recorded in the order it was emitted.
        val collector = CoroutineScope(Dispatchers.Unconfined).launch { UpdateStatus.offer.collect { synchronized(seen) { seen.add(it) } } }
        try {
            // Resetting to null marks where this test's emissions begin; dropWhile below discards
            // anything recorded before it.
            UpdateStatus.offer(null)
            UpdateManager.checkInBackground(ctx)
            assertEquals(UpdateStatus.Info(UpdateStatus.State.WAITING_TO_DOWNLOAD, "1.0.839", false), awaitDone(UpdateStatus.State.WAITING_TO_DOWNLOAD))
            val available = UpdateStatus.Offer("1.0.839", UpdateStatus.Phase.AVAILABLE, UpdateStatus.Urgency.INFO)
            assertEquals(available, UpdateStatus.offer.value)
            assertFalse(apk.exists())

            // Sending notification 1002's intent stands in for the user's tap; idling the main
            // looper then lets the receiver start the download.
            nm.getNotification(1002).contentIntent.send()
            shadowOf(Looper.getMainLooper()).idle()
            awaitDone(UpdateStatus.State.READY)
            assertTrue(apk.exists())
            assertEquals(
                listOf(
                    null, available,
                    available.copy(phase = UpdateStatus.Phase.DOWNLOADING, progress = 0),
                    available.copy(phase = UpdateStatus.Phase.DOWNLOADING, progress = 100),
                    available.copy(phase = UpdateStatus.Phase.READY),
                ),
                synchronized(seen) { seen.toList() }.dropWhile { it != null },
            )

            UpdateStatus.offer(null)
            // A new background check finds the cached APK, so the offer is READY straight away
            // without another download.
            UpdateManager.checkInBackground(ctx)
            assertEquals(UpdateStatus.Phase.READY, UpdateStatus.offer.value?.phase)
            awaitDone(UpdateStatus.State.READY)
        } finally {
            collector.cancel()
        }
    }

    @Test fun urgencyRules() {
        val day = TimeUnit.DAYS.toMillis(1)
        // Using day 100 as now keeps every past time in these cases positive.
        val now = 100 * day
        assertEquals(UpdateStatus.Urgency.CRITICAL, UpdateStatus.urgency(838, 840, 839, now, now))
        assertEquals(UpdateStatus.Urgency.INFO, UpdateStatus.urgency(838, 839, 838, now - 6 * day, now))
        assertEquals(UpdateStatus.Urgency.WARN, UpdateStatus.urgency(838, 839, 0, now - 7 * day, now))
        assertEquals(UpdateStatus.Urgency.INFO, UpdateStatus.urgency(838, 838, 839, now - 30 * day, now))
    }
}

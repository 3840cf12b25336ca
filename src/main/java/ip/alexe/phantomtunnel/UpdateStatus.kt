package ip.alexe.phantomtunnel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * What [UpdateManager] reports: [info], the result of the latest check (a toast when
 * reportToUser), and [offer], the update the banner shows.
 */
object UpdateStatus {

    enum class State { CHECKING, FAILED, ALREADY_RUNNING, NOT_CONFIGURED, UP_TO_DATE, WAITING_TO_DOWNLOAD, READY }

    enum class Phase { AVAILABLE, DOWNLOADING, READY, FAILED }

    /** Banner colours and texts: update_info/warn/critical and update_banner_info/warn/critical. */
    enum class Urgency { INFO, WARN, CRITICAL }

    data class Info(val state: State, val versionName: String, val reportToUser: Boolean)

    /** [progress] is the download percentage, -1 when unknown or not downloading. */
    data class Offer(val version: String, val phase: Phase, val urgency: Urgency, val progress: Int = -1)

    /** An update seen this long ago and still not installed asks to be installed soon. */
    private const val WARN_AFTER_MS = 7L * 24 * 60 * 60 * 1000

    private val _info = MutableStateFlow<Info?>(null)
    val info: StateFlow<Info?> = _info.asStateFlow()

    private val _offer = MutableStateFlow<Offer?>(null)
    val offer: StateFlow<Offer?> = _offer.asStateFlow()

    fun set(state: State, versionName: String = "", notify: Boolean = false) {
        _info.value = Info(state, versionName, notify)
    }

    fun offer(offer: Offer?) {
        _offer.value = offer
    }

    /** Download progress of the current offer. */
    fun progress(percent: Int) {
        _offer.update { it?.copy(progress = percent) }
    }

    /**
     * CRITICAL when the installed version is below the manifest's minimum (no longer
     * supported), WARN once a newer version has been offered for [WARN_AFTER_MS], else INFO.
     */
    fun urgency(installed: Int, offered: Int, minVersionCode: Int, outdatedSince: Long, now: Long): Urgency =
        when {
            offered <= installed -> Urgency.INFO
            installed < minVersionCode -> Urgency.CRITICAL
            outdatedSince > 0L && now - outdatedSince >= WARN_AFTER_MS -> Urgency.WARN
            else -> Urgency.INFO
        }
}

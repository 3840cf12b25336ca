package ip.alexe.phantomtunnel.veil

import android.app.ActivityManager
import android.content.Context

/** Device capability tier for the veil. */
enum class VeilTier {
    /** Low-RAM device. */
    LOW,
    /**
     * Returned by forContext for every device not flagged as low-RAM.
     */
    MEDIUM,
    /**
     * Never returned by forContext.
     */
    FULL,
    ;

    companion object {
        /**
         * Memory classification only: low-RAM devices are LOW, everything else is MEDIUM.
         */
        fun forContext(context: Context): VeilTier {
            val am = context.getSystemService(ActivityManager::class.java)
            // A null ActivityManager counts as not low-RAM and yields MEDIUM.
            return if (am?.isLowRamDevice == true) LOW else MEDIUM
        }
    }
}

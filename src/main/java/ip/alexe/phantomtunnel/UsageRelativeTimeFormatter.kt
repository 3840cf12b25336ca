/*
 * Formats an epoch-millisecond time as abbreviated text relative to the current clock, with
 * minutes as the smallest unit.
 */
package ip.alexe.phantomtunnel

internal object UsageRelativeTimeFormatter : (Long) -> String {
    override fun invoke(epochMs: Long): String =
        android.text.format.DateUtils.getRelativeTimeSpanString(
            epochMs,
            System.currentTimeMillis(),
            android.text.format.DateUtils.MINUTE_IN_MILLIS,
            android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE).toString()
}

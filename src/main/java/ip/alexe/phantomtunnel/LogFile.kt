package ip.alexe.phantomtunnel

import android.content.Context

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Rotating on-disk app log at `filesDir/logs/tunnel.log`, bounded to two
 * files (current + one backup).
 *
 * All methods swallow IO errors.
 */
object LogFile {
    private const val NAME = "tunnel.log"
    private const val PREV = "tunnel.log.1"

    /** Roll the current file over once it exceeds this size (bytes). */
    const val MAX_BYTES = 512 * 1024L

    /**
     * SimpleDateFormat is not thread-safe. It is only used inside synchronized(lock).
     */
    private val stamp = SimpleDateFormat("MM-dd HH:mm:ss", Locale.US)
    private val lock = Any()

    private fun logDir(context: Context): File =
        File(context.filesDir, "logs").apply { mkdirs() }

    private fun shareDir(context: Context): File =
        File(context.filesDir, "share").apply { mkdirs() }

    /** Append one timestamped [line]; rolls over when the file grows large. */
    fun append(ctx: Context, line: String) = appendTo(logDir(ctx), line)

    fun appendTo(dir: File, line: String) {
        synchronized(lock) {
            runCatching {
                dir.mkdirs()
                val file = File(dir, NAME)
                // The size is checked before appending, so a file can pass MAX_BYTES by one line.
                // On disk that gives at most about 2 × 524288 bytes plus that overshoot.
                if (file.length() > MAX_BYTES) {
                    val prev = File(dir, PREV)
                    // Deleting the backup first means renameTo never targets an existing file.
                    prev.delete()
                    file.renameTo(prev)
                }
                File(dir, NAME).appendText("${stamp.format(Date())} $line\n")
            }
        }
    }

    /** Erase both the current and backup files. */
    fun clear(ctx: Context) = clearIn(logDir(ctx))

    fun clearIn(dir: File) {
        synchronized(lock) {
            runCatching {
                File(dir, NAME).delete()
                File(dir, PREV).delete()
            }
        }
    }

    /** Everything recoverable (backup first, then current) for sharing/export. */
    fun readAll(ctx: Context): String = readAllFrom(logDir(ctx))

    fun readAllFrom(dir: File): String = synchronized(lock) {
        val out = StringBuilder()
        runCatching {
            // The backup is older, so it comes first to keep the text in chronological order. If
            // reading the current file fails, the backup text is still returned.
            File(dir, PREV).let { if (it.exists()) out.append(it.readText()) }
            File(dir, NAME).let { if (it.exists()) out.append(it.readText()) }
        }
        out.toString()
    }

    /**
     * File to hand to the system share sheet, or null when there is nothing
     * to share. The text of [readAll] is copied into the `share/` directory,
     * leaving the live log files untouched.
     */
    fun exportForShare(ctx: Context): File? {
        val text = readAll(ctx)
        if (text.isBlank()) return null
        return runCatching {
            // The name is fixed, so each export overwrites the previous one.
            val out = File(shareDir(ctx), "phantom-tunnel.log")
            out.writeText(text)
            out
        }.getOrNull()
    }
}

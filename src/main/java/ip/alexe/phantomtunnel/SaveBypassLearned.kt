package ip.alexe.phantomtunnel

import android.content.Context

// Сохраняет выученный bypass в prefs, чтобы он применялся со следующего подключения.
internal suspend fun VpnTunnelService.saveBypassLearned(learned: String) {
    // Only persisted here; the running session is not changed, which is why the log says "next
    // connection".
    val prefs = getSharedPreferences("pt_prefs", Context.MODE_PRIVATE)
    BypassAdvisor.add(prefs, listOf(learned))
    appendLog("Bypass: $learned saved for next connection")
}

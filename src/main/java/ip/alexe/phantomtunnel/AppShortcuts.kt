package ip.alexe.phantomtunnel

import android.content.Context
import android.content.Intent
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

/** Launcher shortcuts into MainActivity: connect while signed in and disconnected, share when allowed. */
object AppShortcuts {
    fun refresh(ctx: Context, connected: Boolean, hasSession: Boolean, canShare: Boolean) {
        fun shortcut(action: String, label: Int, icon: Int) = ShortcutInfoCompat.Builder(ctx, action)
            .setShortLabel(ctx.getString(label)).setIcon(IconCompat.createWithResource(ctx, icon))
            .setIntent(Intent(ctx, MainActivity::class.java).setAction(action)).build()
        val list = listOfNotNull(
            shortcut(MainActivity.ACTION_CONNECT, R.string.main_connect, R.drawable.ic_bolt).takeIf { hasSession && !connected },
            shortcut(MainActivity.ACTION_SHARE, R.string.main_share_access, R.drawable.ic_person_add).takeIf { hasSession && canShare },
        )
        ShortcutManagerCompat.setDynamicShortcuts(ctx, list)
    }
}

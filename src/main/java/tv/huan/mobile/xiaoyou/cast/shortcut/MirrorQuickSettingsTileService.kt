/*
 * Backs a Quick Settings tile for screen mirroring. Each time the tile starts listening, it resets
 * its label, description and icon and marks it inactive. A tap opens AppShortcutActivity with the
 * mirror shortcut action, first asking for an unlock when the device is locked.
 */
package tv.huan.mobile.xiaoyou.cast.shortcut

import android.annotation.TargetApi
import android.app.PendingIntent
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.talterio.toolkit.utils.log.L
import tv.huan.mobile.xiaoyou.cast.R

@TargetApi(Build.VERSION_CODES.N)
class MirrorQuickSettingsTileService : TileService() {
    override fun onStartListening() {
        super.onStartListening()
        qsTile?.apply {
            label = getString(R.string.mirror_tile_label)
            contentDescription = getString(R.string.mirror_tile_description)
            icon = Icon.createWithResource(this@MirrorQuickSettingsTileService, R.drawable.ic_mirror_tile)
            // The state is always set to inactive here, so the tile never shows whether mirroring
            // is running.
            state = Tile.STATE_INACTIVE
            updateTile()
        }
    }

    override fun onClick() {
        super.onClick()
        L.logIF("mirror_tile click")
        // unlockAndRun runs launchMirror only after the user unlocks the device.
        if (isLocked) unlockAndRun { launchMirror() } else launchMirror()
    }

    fun launchMirror() {
        val intent = Intent(this, AppShortcutActivity::class.java)
            .setAction("tv.huan.mobile.xiaoyou.cast.action.APP_SHORTCUT_MIRROR")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            // API 34 and later take a PendingIntent; with request code 0 and FLAG_UPDATE_CURRENT,
            // repeated taps reuse the same PendingIntent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startActivityAndCollapse(
                    PendingIntent.getActivity(
                        this,
                        0,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                )
            } else {
                @Suppress("DEPRECATION")
                startActivityAndCollapse(intent)
            }
            L.logIF("mirror_tile launch_requested")
        } catch (error: Exception) {
            L.logIF("mirror_tile launch_failed type=${error.javaClass.simpleName}")
        }
    }
}

/*
 * Binds a home screen widget's four buttons to AppShortcutActivity, one shortcut action per
 * button: scan, connect TV, xypan and mirror. Bindings are rebuilt for every widget ID on each
 * update and when one widget's options change, such as after a resize. Each rebuild replaces the
 * widget's whole RemoteViews.
 */
package tv.huan.mobile.xiaoyou.cast.shortcut

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RemoteViews
import tv.huan.mobile.xiaoyou.cast.R

class QuickEntriesWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, manager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetIds.forEach { id ->
            bindShortcutClicks(context, manager, id)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // The views are rebound after an options change so the buttons keep working once the
        // layout is re-applied.
        bindShortcutClicks(context, appWidgetManager, appWidgetId)
    }

    fun bindShortcutClicks(context: Context, manager: AppWidgetManager, widgetId: Int) {
        val views = RemoteViews(context.packageName, R.layout.widget_quick_entries)
        listOf(
            R.id.quick_entry_scan to "tv.huan.mobile.xiaoyou.cast.action.APP_SHORTCUT_SCAN",
            R.id.quick_entry_connect_tv to "tv.huan.mobile.xiaoyou.cast.action.APP_SHORTCUT_CONNECT_TV",
            R.id.quick_entry_xypan to "tv.huan.mobile.xiaoyou.cast.action.APP_SHORTCUT_XYPAN",
            R.id.quick_entry_mirror to "tv.huan.mobile.xiaoyou.cast.action.APP_SHORTCUT_MIRROR"
        ).forEach { (viewId, action) ->
            val intent = Intent(context, AppShortcutActivity::class.java)
                .setAction(action)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The request code is the widget ID and each button's action differs, so the four
            // PendingIntents in one widget stay distinct; FLAG_UPDATE_CURRENT refreshes a matching
            // one.
            val pendingIntent = PendingIntent.getActivity(
                context,
                widgetId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(viewId, pendingIntent)
        }
        // This replaces every view binding for the widget, so all four click handlers must be set
        // before this call.
        manager.updateAppWidget(widgetId, views)
    }
}

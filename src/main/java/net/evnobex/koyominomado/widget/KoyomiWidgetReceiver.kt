/*
 * Glance receiver that keeps WindowRepository in step with host lifecycle events: it binds pinned
 * windows, drops stale host sizes, shows setup for undesigned widgets, removes data for deleted
 * ids and remaps ids after a restore.
 */
package net.evnobex.koyominomado.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import net.evnobex.koyominomado.design.WindowRepository

/**
 * Open so that LargeWidgetReceiver can inherit all of this behavior unchanged.
 */
open class KoyomiWidgetReceiver : GlanceAppWidgetReceiver() {

    override val glanceAppWidget: GlanceAppWidget = KoyomiWidget()

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // A pin the launcher accepted binds the staged window to the new widget.
        intent.getStringExtra("pin_token")?.let { token ->
            val id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            // If the extra is missing, the id is INVALID_APPWIDGET_ID, and it is passed along as
            // is.
            WindowRepository(context).completePin(token, id, WindowProviders.profile(context, id))
            WidgetUpdates.refresh(context)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        // 記録済みのホストサイズを捨てる。
        WindowRepository(context).clearHostSizes(appWidgetId)
        // Sizes are cleared before the base class handles the new options, so the stale size is
        // gone before the next render.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        val repository = WindowRepository(context)
        // Ids with no stored design are given the setup view before the base update runs.
        appWidgetIds.filter { repository.forWidget(it) == null }.forEach {
            WidgetUpdates.showSetup(context, it)
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds)
        // WidgetUpdates.schedule is called again on every update broadcast.
        WidgetUpdates.schedule(context)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        appWidgetIds.forEach {
            WindowRepository(context).remove(it)
            WindowRepository(context).clearHostSizes(it)
        }
    }

    override fun onRestored(
        context: Context,
        oldWidgetIds: IntArray,
        newWidgetIds: IntArray,
    ) {
        // Stored data moves to the new ids first, so the base class and the refresh both see the
        // restored designs.
        WindowRepository(context).restore(oldWidgetIds, newWidgetIds)
        super.onRestored(context, oldWidgetIds, newWidgetIds)
        WidgetUpdates.refresh(context)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        // onDisabled is reported per receiver class, so the cancel waits until WidgetUpdates.ids
        // returns no ids at all.
        if (WidgetUpdates.ids(context).isEmpty()) WidgetUpdates.cancel(context)
    }
}

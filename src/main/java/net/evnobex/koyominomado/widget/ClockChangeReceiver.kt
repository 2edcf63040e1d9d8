/*
 * Listens for broadcasts about a changed date, clock or time zone, and for boot and app
 * replacement, then calls WidgetUpdates.refresh; it ignores every other action.
 */
package net.evnobex.koyominomado.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** 日付・時刻・タイムゾーンの変化をウィジェットへ伝える。 */
class ClockChangeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // A null action is not in this set, so intents without an action are ignored as well.
        val relevant = action in setOf(
            Intent.ACTION_DATE_CHANGED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
        )
        if (relevant) {
            WidgetUpdates.refresh(context)
        }
    }
}

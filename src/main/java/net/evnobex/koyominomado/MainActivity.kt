package net.evnobex.koyominomado

import android.appwidget.AppWidgetManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import net.evnobex.koyominomado.ui.KoyomiApp

/**
 * The launcher activity. Its content is the app's root, handed the extras it was started with:
 * `show_window` and the widget id from a widget's tap, `show_saved_windows` and
 * `saved_window_id` from the configure screen's "save as new".
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // The widget id is used only when show_window is true; otherwise, or without the id
            // extra, the app gets INVALID_APPWIDGET_ID. A missing saved_window_id becomes an empty
            // string.
            KoyomiApp(
                widgetId = if (intent.getBooleanExtra("show_window", false)) {
                    intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
                } else {
                    AppWidgetManager.INVALID_APPWIDGET_ID
                },
                showSavedWindows = intent.getBooleanExtra("show_saved_windows", false),
                savedWindowId = intent.getStringExtra("saved_window_id").orEmpty(),
            )
        }
    }
}

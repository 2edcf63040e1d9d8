/*
 * Sets the activity's preview time every minute until the coroutine is cancelled, and does nothing
 * if the activity isn't in the foreground when it starts.
 */
package net.evnobex.koyominomado

import java.time.Instant

import kotlinx.coroutines.delay

class PreviewTimeLoop(private val activity: WidgetConfigureActivity) {
    suspend fun keepPreviewTimeCurrent() {
        if (!activity.foreground) {
            return
        }
        while (true) {
            activity.previewTime = Instant.now()
            delay(60_000)
        }
    }
}

package net.evnobex.koyominomado.ui

import android.content.Context
import java.time.Instant
import kotlinx.coroutines.flow.first
import net.evnobex.koyominomado.design.DesignDetails
import net.evnobex.koyominomado.design.HostSize
import net.evnobex.koyominomado.design.WindowDesign

/** Reads the preference Flow and resolves one immutable view of the resolved design for this widget
 * render. */
internal suspend fun loadWidgetReading(
    context: Context,
    design: WindowDesign,
    instant: Instant,
    tzOffsetSeconds: Int,
    hostSize: HostSize,
): WidgetReading {
    // The cast requires the application object to be KoyominoMadoApp; any other Application
    // subclass throws ClassCastException here.
    val app = context.applicationContext as KoyominoMadoApp
    // Takes only the current preference value and stops collecting, so one render sees one
    // consistent snapshot.
    val prefs = app.preferences.shape.first()
    val modeled = DesignDetails.modeledPreferences(prefs)
    // The same modeled preferences feed both resolve and renderModel so text and layout agree for
    // this instant and offset.
    val resolved = design.resolve(instant, tzOffsetSeconds, modeled)
    return WidgetReading(
        resolved = resolved,
        renderModel = design.renderModel(instant, tzOffsetSeconds, modeled, hostSize),
        windowTextPrefs = WindowTextPreferences(
            seasonsEnabled = prefs.widgetSeasonsEnabled,
            reigningEnabled = prefs.widgetReigningEnabled,
            colorEnabled = prefs.widgetColorEnabled,
            frameEnabled = prefs.widgetFrameEnabled,
        ),
        toggles = WindowToggles(
            seasons = prefs.widgetSeasonsEnabled,
            reigning = prefs.widgetReigningEnabled,
            color = prefs.widgetColorEnabled,
            frame = prefs.widgetFrameEnabled,
        ),
        panelEnabled = prefs.widgetPanelEnabled,
        panelName = prefs.widgetPanelName,
    )
}

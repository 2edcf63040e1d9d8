package net.evnobex.koyominomado.ui

import android.content.Context
import java.time.Instant
import net.evnobex.koyominomado.design.DesignContentResolver
import net.evnobex.koyominomado.design.DesignDetails
import net.evnobex.koyominomado.design.HostSize
import net.evnobex.koyominomado.design.WindowDesign

/** Resolves one immutable view of the resolved design for this widget render; it explains
 * nothing, so StructuredWindowDetail loads through loadWidgetReading. */
internal suspend fun loadDisplayedWidgetReading(
    context: Context,
    design: WindowDesign,
    instant: Instant,
    tzOffsetSeconds: Int,
    hostSize: HostSize,
): WidgetReading {
    // The cast requires the application object to be KoyominoMadoApp; any other Application
    // subclass throws ClassCastException here.
    val app = context.applicationContext as KoyominoMadoApp
    // Only the design is resolved, at the instant and size; no preferences are read.
    val resolved = DesignContentResolver.resolve(design, instant, width = hostSize.width, height = hostSize.height)
    // No explanations are attached, and the displayed details are taken from the resolved design
    // with 0 and the host width and height.
    return WidgetReading(
        resolved = resolved,
        explanations = emptyList(),
        displayed = DesignDetails.displayed(resolved, 0, hostSize.width, hostSize.height),
    )
}

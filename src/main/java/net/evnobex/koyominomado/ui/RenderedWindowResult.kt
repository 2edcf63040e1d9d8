/*
 * Renders a window design through WindowRenderer.render using the captured host size, instant,
 * panel and text multiplier. The outcome is wrapped in a Result, so an exception thrown while
 * rendering becomes a failure value that the caller inspects instead of a throw.
 */
package net.evnobex.koyominomado.ui

import android.content.Context
import java.time.Instant
import net.evnobex.koyominomado.design.HostSize
import net.evnobex.koyominomado.design.RenderedWindow
import net.evnobex.koyominomado.design.WindowDesign
import net.evnobex.koyominomado.design.WindowRenderer

internal class RenderedWindowResult(
    private val context: Context,
    private val design: WindowDesign,
    private val dimensions: HostSize,
    private val now: Instant,
    private val panel: Int,
    private val textMultiplier: Float,
) {
    suspend operator fun invoke(): Result<RenderedWindow> =
        runCatching {
            WindowRenderer.render(
                context = context,
                design = design,
                width = dimensions.width,
                height = dimensions.height,
                at = now,
                panel = panel,
                textMultiplier = textMultiplier,
            )
        }
}

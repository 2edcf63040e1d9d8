/*
 * Computes design fixes for one window design away from the main thread and publishes them into a
 * Compose produceState scope. The constructor captures every input the inspection needs, and
 * invoking the producer passes them all to DesignInspection.fixes.
 */
package net.evnobex.koyominomado.ui

import android.content.Context
import androidx.compose.runtime.ProduceStateScope
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.evnobex.koyominomado.design.DesignFix
import net.evnobex.koyominomado.design.DesignInspection
import net.evnobex.koyominomado.design.HostSize
import net.evnobex.koyominomado.design.RenderWarning
import net.evnobex.koyominomado.design.WindowDesign

internal class DesignFixesProducer(
    private val context: Context,
    private val design: WindowDesign,
    private val now: Instant,
    private val panel: Int,
    private val dimensions: HostSize,
    private val textMultiplier: Float,
    private val warning: RenderWarning,
    private val warnings: List<RenderWarning>,
) {
    suspend operator fun invoke(scope: ProduceStateScope<List<DesignFix>>) {
        // The inspection runs on Dispatchers.Default, and scope.value is assigned only after
        // withContext returns with the finished list, so the state never holds a partial result.
        scope.value = withContext(Dispatchers.Default) {
            DesignInspection.fixes(
                context = context,
                d = design,
                at = now,
                panel = panel,
                size = dimensions,
                multiplier = textMultiplier,
                warning = warning,
                baseline = warnings,
            )
        }
    }
}

/*
 * Function value that forwards each new design source, with the captured change callback and
 * design, to updateDesignSource.
 */
package net.evnobex.koyominomado.ui

import net.evnobex.koyominomado.design.DesignSource
import net.evnobex.koyominomado.design.WindowDesign

internal class DesignSourceUpdater(
    private val change: ((WindowDesign) -> Unit),
    private val design: WindowDesign
) : (DesignSource) -> Unit {
    override fun invoke(source: DesignSource) {
        updateDesignSource(change, design, source)
    }
}

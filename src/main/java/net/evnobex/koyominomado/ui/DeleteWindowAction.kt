/*
 * A no-argument callback that hands its fixed WindowDesign to the delete function when invoked.
 */
package net.evnobex.koyominomado.ui

import net.evnobex.koyominomado.design.WindowDesign

internal class DeleteWindowAction(
    private val delete: (WindowDesign) -> Unit,
    private val design: WindowDesign,
) : () -> Unit {
    override fun invoke() {
        delete(design)
    }
}

/*
 * Wraps the edited element, its layout node, the change callback and the design as a function
 * value that passes each updated element to designElementEditorUpdate.
 */
package net.evnobex.koyominomado.ui

import net.evnobex.koyominomado.design.DesignElement
import net.evnobex.koyominomado.design.LayoutNode
import net.evnobex.koyominomado.design.WindowDesign

private class DesignElementUpdater(
    private val element: DesignElement,
    private val node: LayoutNode,
    private val change: ((WindowDesign) -> Unit),
    private val design: WindowDesign
) : (DesignElement) -> Unit {
    override fun invoke(updated: DesignElement) {
        designElementEditorUpdate(element, node, change, design, updated)
    }
}

/*
 * Holds the context changeNode needs and forwards it with the updated node, so the call can stand
 * wherever a (LayoutNode) -> Unit is expected.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.runtime.MutableState
import net.evnobex.koyominomado.design.LayoutNode
import net.evnobex.koyominomado.design.WindowDesign

/**
 * node is the target fixed at construction, while updatedNode arrives with each call; both go to
 * changeNode, node second and updatedNode last.
 */
internal class ParentNodeChange(
    private val working: WindowDesign,
    private val node: LayoutNode,
    private val design: WindowDesign,
    private val panelDesign: WindowDesign,
    private val activeRoot: LayoutNode,
    private val editingPanel: DesignEditSession?,
    private val busy: Boolean,
    private val frameLocked: Boolean,
    private val session: DesignEditSession,
    private val change: (WindowDesign) -> Unit,
    private val message: MutableState<String?>
) : (LayoutNode) -> Unit {
    override fun invoke(updatedNode: LayoutNode) = changeNode(
        working,
        node,
        design,
        panelDesign,
        activeRoot,
        editingPanel,
        busy,
        frameLocked,
        session,
        change,
        message,
        updatedNode
    )
}

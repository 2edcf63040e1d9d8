/*
 * Exposes edit as a (WindowDesign) -> Unit by fixing every argument except the updated design,
 * which the caller provides on each invocation.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.runtime.MutableState
import net.evnobex.koyominomado.design.LayoutNode
import net.evnobex.koyominomado.design.WindowDesign

/**
 * Parameter order mirrors edit's positional arguments; editingPanel may be null and is passed
 * through unchanged, while message is held by reference to the same MutableState.
 */
internal class WindowEdit(
    private val working: WindowDesign,
    private val design: WindowDesign,
    private val panelDesign: WindowDesign,
    private val activeRoot: LayoutNode,
    private val editingPanel: DesignEditSession?,
    private val busy: Boolean,
    private val frameLocked: Boolean,
    private val session: DesignEditSession,
    private val change: (WindowDesign) -> Unit,
    private val message: MutableState<String?>
) : (WindowDesign) -> Unit {
    override fun invoke(updated: WindowDesign) = edit(
        working, design, panelDesign, activeRoot, editingPanel, busy, frameLocked, session, change, message, updated
    )
}

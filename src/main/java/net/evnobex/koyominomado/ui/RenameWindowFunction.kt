/*
 * Exposes renaming as a two-argument function object that takes a design and a new name, and
 * stores the repository, the draft and the draft generation counter.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import net.evnobex.koyominomado.design.WindowDesign
import net.evnobex.koyominomado.design.WindowRepository

private class RenameWindowFunction(
    private val repository: WindowRepository,
    private val draft: MutableState<WindowDesign>,
    private val draftGeneration: MutableIntState,
    private val renameWindow: (WindowDesign, String) -> Unit,
) : (WindowDesign, String) -> Unit {
    /**
     * Forwards the design and the name to renameWindow, in that order.
     */
    override fun invoke(design: WindowDesign, name: String) =
        renameWindow(design, name)
}

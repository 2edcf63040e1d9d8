/*
 * Wraps the delete-window action as a (WindowDesign) -> Unit object that carries the repository,
 * the SaveableStateHolder for editor state and the draft-related Compose states next to the
 * deleting callback.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import net.evnobex.koyominomado.design.WindowDesign
import net.evnobex.koyominomado.design.WindowRepository

private class DeleteWindowFunction(
    private val repository: WindowRepository,
    private val editorStates: SaveableStateHolder,
    private val draft: MutableState<WindowDesign>,
    private val resumeRequested: MutableState<Boolean>,
    private val startAtTemplates: MutableState<Boolean>,
    private val draftGeneration: MutableIntState,
    private val deleteWindow: (WindowDesign) -> Unit,
) : (WindowDesign) -> Unit {
    /**
     * Passes the chosen design straight to deleteWindow and returns its Unit result.
     */
    override fun invoke(design: WindowDesign) =
        deleteWindow(design)
}

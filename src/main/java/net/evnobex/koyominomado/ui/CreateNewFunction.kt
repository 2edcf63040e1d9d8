/*
 * Turns the create-new action into a no-argument function object that holds the editor's exit
 * guard, the repository and the mutable Compose states for the return page, draft, save conflicts
 * and messages.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import net.evnobex.koyominomado.design.WindowDesign
import net.evnobex.koyominomado.design.WindowRepository

private class CreateNewFunction(
    private val exitGuard: EditorExitGuard,
    private val repository: WindowRepository,
    private val setPage: (Int) -> Unit,
    private val draft: MutableState<WindowDesign>,
    private val savedCopyId: MutableState<String?>,
    private val editorReturnPage: MutableIntState,
    private val resumeRequested: MutableState<Boolean>,
    private val startAtTemplates: MutableState<Boolean>,
    private val draftGeneration: MutableIntState,
    private val saveConflict: MutableState<Boolean>,
    private val messageTitle: MutableState<String?>,
    private val message: MutableState<String>,
    private val createNew: () -> Unit,
) : () -> Unit {
    /**
     * Invoking it just runs createNew, so the order of any state changes is set by that lambda
     * rather than by this class.
     */
    override fun invoke() =
        createNew()
}

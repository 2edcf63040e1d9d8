/*
 * Bundles the open-saved action into a (WindowDesign) -> Unit object that keeps the WindowBinding
 * list, the onEdit callback taking a nullable Int, the exit guard and the editor's shared Compose
 * states beside the callback.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import net.evnobex.koyominomado.design.WindowBinding
import net.evnobex.koyominomado.design.WindowDesign
import net.evnobex.koyominomado.design.WindowRepository

private class OpenSavedFunction(
    private val repository: WindowRepository,
    private val bindings: List<WindowBinding>,
    private val onEdit: (Int?) -> Unit,
    private val exitGuard: EditorExitGuard,
    private val setPage: (Int) -> Unit,
    private val draft: MutableState<WindowDesign>,
    private val savedCopyId: MutableState<String?>,
    private val editorReturnPage: MutableIntState,
    private val resumeRequested: MutableState<Boolean>,
    private val startAtTemplates: MutableState<Boolean>,
    private val draftGeneration: MutableIntState,
    private val openSaved: (WindowDesign) -> Unit,
) : (WindowDesign) -> Unit {
    /**
     * Every call forwards the picked design to openSaved unchanged and reads no stored field here,
     * so any page switch or draft reset happens inside that lambda.
     */
    override fun invoke(design: WindowDesign) =
        openSaved(design)
}

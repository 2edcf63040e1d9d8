/*
 * Packages the copy-window action as a (WindowDesign) -> Unit object that holds the editor's
 * shared Compose state alongside the callback that performs the copy.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import net.evnobex.koyominomado.design.WindowDesign
import net.evnobex.koyominomado.design.WindowRepository

private class CopyWindowFunction(
    private val repository: WindowRepository,
    private val exitGuard: EditorExitGuard,
    private val setPage: (Int) -> Unit,
    private val draft: MutableState<WindowDesign>,
    private val savedCopyId: MutableState<String?>,
    private val editorReturnPage: MutableIntState,
    private val resumeRequested: MutableState<Boolean>,
    private val startAtTemplates: MutableState<Boolean>,
    private val draftGeneration: MutableIntState,
    private val copyWindow: (WindowDesign) -> Unit,
) : (WindowDesign) -> Unit {
    /**
     * Each call forwards the design unchanged to copyWindow, so any change to the page, draft or
     * saved-copy id comes from that lambda.
     */
    override fun invoke(design: WindowDesign) =
        copyWindow(design)
}

/*
 * Packs koyomiAppOpenDraft into a (WindowDesign) -> Unit, binding the exit guard, repository and
 * shared state holders once.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import net.evnobex.koyominomado.design.WindowDesign
import net.evnobex.koyominomado.design.WindowRepository

private class KoyomiAppDraftOpener(
    private val exitGuard: EditorExitGuard,
    private val repository: WindowRepository,
    private val selected: MutableState<String?>,
    private val studioPage: MutableIntState,
    private val studioSession: MutableIntState,
    private val studioEditing: MutableState<Boolean>,
    private val tab: MutableIntState,
) : (WindowDesign) -> Unit {
    /**
     * Each call forwards the same held state objects, so changes made while opening a draft land
     * in the caller's states.
     */
    override fun invoke(design: WindowDesign) = koyomiAppOpenDraft(
        exitGuard,
        repository,
        selected,
        studioPage,
        studioSession,
        studioEditing,
        tab,
        design,
    )
}

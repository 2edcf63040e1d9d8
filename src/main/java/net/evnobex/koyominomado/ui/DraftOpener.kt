/*
 * Packages the draft-opening step as a (WindowDesign) -> Unit callback by capturing the exit
 * guard, repository and Compose state holders once, then forwarding them with each design to
 * koyomiAppOpenDraft.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import net.evnobex.koyominomado.design.WindowDesign
import net.evnobex.koyominomado.design.WindowRepository

// KoyomiApp ドラフトを開くハンドラ。
internal class DraftOpener(
    private val exitGuard: EditorExitGuard,
    private val repository: WindowRepository,
    private val selected: MutableState<String?>,
    private val studioPage: MutableIntState,
    private val studioSession: MutableIntState,
    private val studioEditing: MutableState<Boolean>,
    private val tab: MutableIntState,
) : (WindowDesign) -> Unit {
    override fun invoke(untitled: WindowDesign) {
        // Keep this argument order: studioPage, studioSession and tab are all MutableIntState, so
        // a swap would still compile.
        koyomiAppOpenDraft(exitGuard, repository, selected, studioPage, studioSession, studioEditing, tab, untitled)
    }
}

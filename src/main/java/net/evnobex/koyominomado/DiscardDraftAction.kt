package net.evnobex.koyominomado

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import net.evnobex.koyominomado.design.FrameProfile
import net.evnobex.koyominomado.design.QuickDesign
import net.evnobex.koyominomado.design.WindowDesign
import net.evnobex.koyominomado.design.WindowRepository

/**
 * Binds every argument of discard into a no-argument callable, so the action can be passed where a
 * () -> Unit is expected.
 */
private class DiscardDraftAction(
    private val repository: WindowRepository,
    private val draftKey: String,
    private val profile: FrameProfile,
    private val id: Int,
    private val published: MutableState<WindowDesign>,
    private val design: MutableState<WindowDesign>,
    private val placementPanel: MutableIntState,
    private val pinToken: MutableState<String?>,
) : () -> Unit {
    /**
     * Every call runs discard again with the same captured state holders, so the values it sees
     * are whatever they hold at that moment.
     */
    override fun invoke() =
        discard(repository, draftKey, profile, id, published, design, placementPanel, pinToken)
}

/**
 * Drops the widget's draft and falls back to the published design, or a fresh one in the widget's
 * frame, with the bound panel or 0 and no pending token.
 */
internal fun discard(
    repository: WindowRepository,
    draftKey: String,
    profile: FrameProfile,
    id: Int,
    published: MutableState<out WindowDesign?>,
    design: MutableState<WindowDesign>,
    placementPanel: MutableIntState,
    pinToken: MutableState<String?>,
) {
    repository.discardDraft(saved = null, key = draftKey)
    design.value = published.value ?: QuickDesign.create(0).copy(frame = profile)
    placementPanel.intValue = repository.binding(id)?.panel ?: 0
    pinToken.value = ""
}

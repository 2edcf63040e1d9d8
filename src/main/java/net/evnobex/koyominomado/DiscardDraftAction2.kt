/*
 * Wraps the shared discard function as a no-argument callback. It holds the repository, draft key,
 * frame profile, widget id and Compose states that the function needs.
 */
package net.evnobex.koyominomado

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import net.evnobex.koyominomado.design.FrameProfile
import net.evnobex.koyominomado.design.WindowDesign
import net.evnobex.koyominomado.design.WindowRepository

private class DiscardDraftAction2(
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
     * Each call deletes the stored draft and resets the design, placement panel and pin token.
     */
    override fun invoke() =
        discard(repository, draftKey, profile, id, published, design, placementPanel, pinToken)
}

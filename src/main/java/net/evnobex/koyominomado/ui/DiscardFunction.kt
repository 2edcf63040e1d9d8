/*
 * Holds a saved WindowDesign, the draft, resume, template and message states, and a discard
 * callback, exposed as a no-argument function.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.runtime.MutableState
import net.evnobex.koyominomado.design.WindowDesign
import net.evnobex.koyominomado.design.WindowRepository

private class DiscardFunction(
    private val repository: WindowRepository,
    private val saved: WindowDesign,
    private val draft: MutableState<WindowDesign>,
    private val resumeRequested: MutableState<Boolean>,
    private val startAtTemplates: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val discard: () -> Unit,
) : () -> Unit {
    /**
     * Each call runs discard once, with no arguments.
     */
    override fun invoke() =
        discard()
}

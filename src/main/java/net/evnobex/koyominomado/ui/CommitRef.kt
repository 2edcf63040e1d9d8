/*
 * Wraps commit as a (WindowDesign) -> Unit. It captures the design, the busy and frame-lock flags,
 * the session, the change callback and the message state, then appends the updated design as the
 * last argument on each call.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.runtime.MutableState
import net.evnobex.koyominomado.design.WindowDesign

internal class CommitRef(
    private val design: WindowDesign,
    private val busy: Boolean,
    private val frameLocked: Boolean,
    private val session: DesignEditSession,
    private val change: (WindowDesign) -> Unit,
    private val message: MutableState<String?>
) : (WindowDesign) -> Unit {
    override fun invoke(updated: WindowDesign) = commit(design, busy, frameLocked, session, change, message, updated)
}

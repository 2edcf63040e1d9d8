/*
 * Sets the shared Boolean state to false each time it is invoked.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.runtime.MutableState

internal class ClearDeletingAction(
    private val deleting: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        deleting.value = false
    }
}

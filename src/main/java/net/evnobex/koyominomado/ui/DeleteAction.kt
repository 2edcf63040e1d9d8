/*
 * A click handler that only sets the shared deleting state to true and never resets it.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.runtime.MutableState

/** 削除ボタンの押下処理。 */
internal class DeleteAction(
    private val deleting: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        deleting.value = true
    }
}

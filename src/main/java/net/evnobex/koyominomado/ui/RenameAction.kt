/*
 * A click handler that only sets the shared naming state to true and never clears it.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.runtime.MutableState

/** 名前変更ボタンの押下処理。 */
internal class RenameAction(
    private val naming: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        naming.value = true
    }
}

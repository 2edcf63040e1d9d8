/*
 * A no-argument callback that clears the shared naming flag when called.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.runtime.MutableState

/** 閉じるとき、名付けを取り下げる。 */
private class CloseNaming(private val naming: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        naming.value = false
    }
}

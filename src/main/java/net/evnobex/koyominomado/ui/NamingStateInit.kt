/*
 * Creates a new MutableState that starts at false on every call, separate from earlier results.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object NamingStateInit : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}

/*
 * Wraps a design-change callback as a function object: invoking it hands the given WindowDesign
 * straight to the change lambda and returns its Unit result.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.runtime.MutableState
import net.evnobex.koyominomado.design.WindowDesign
import net.evnobex.koyominomado.design.WindowRepository

private class ChangeDesignFunction(
    private val repository: WindowRepository,
    private val draft: MutableState<WindowDesign>,
    private val change: (WindowDesign) -> Unit,
) : (WindowDesign) -> Unit {
    override fun invoke(design: WindowDesign) = change(design)
}

/*
 * Turns a row switch change into a design edit: each call builds a new design from d with the row
 * item's key set to the switch value, then passes it to commitQuickEdit.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.runtime.MutableState
import net.evnobex.koyominomado.design.QuickDesign
import net.evnobex.koyominomado.design.QuickItem
import net.evnobex.koyominomado.design.WindowDesign

/**
 * 行末スイッチの ON/OFF を commit する lambda。
 */
internal class ItemEnabledToggle(
    private val d: WindowDesign,
    private val item: QuickItem,
    private val design: WindowDesign,
    private val busy: Boolean,
    private val frameLocked: Boolean,
    private val session: DesignEditSession,
    private val change: (WindowDesign) -> Unit,
    private val error: MutableState<String?>,
    private val discarded: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        // All other arguments are the constructor values, so busy and frameLocked are the values
        // from when this toggle was built, not read fresh.
        commitQuickEdit(
            design, busy, frameLocked, session, change, error, discarded,
            QuickDesign.enabled(d, item.key, on)
        )
    }
}

/*
 * Adapts a copy callback into a no-argument click handler bound to one design.
 */
package net.evnobex.koyominomado.ui

import net.evnobex.koyominomado.design.WindowDesign

/** 複製ボタンの押下処理。 */
internal class CopyAction(
    private val copy: (WindowDesign) -> Unit,
    private val design: WindowDesign,
) : () -> Unit {
    override fun invoke() {
        copy(design)
    }
}

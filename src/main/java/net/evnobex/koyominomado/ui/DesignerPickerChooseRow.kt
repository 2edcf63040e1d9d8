/*
 * Same behavior as the radio callback: passes the stored id to choose, then calls close.
 */
package net.evnobex.koyominomado.ui

internal class DesignerPickerChooseRow(
    private val choose: (String) -> Unit,
    private val id: String,
    private val close: () -> Unit,
) : () -> Unit {
    override fun invoke() {
            choose(id)
            close()
        }
}

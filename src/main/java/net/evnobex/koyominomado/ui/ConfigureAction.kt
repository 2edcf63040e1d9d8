/*
 * A callback that passes its fixed id to the configure function when invoked.
 */
package net.evnobex.koyominomado.ui

internal class ConfigureAction(
    private val configure: (Int) -> Unit,
    private val id: Int,
) : () -> Unit {
    override fun invoke() {
        configure(id)
    }
}

/*
 * Index-based key lookup: applies key to the item at the given index.
 */
package net.evnobex.koyominomado.ui

private class DesignerPickerItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
                return key(items[index])
            }
}

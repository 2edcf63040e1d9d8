/*
 * Adapts a per-family key function to the grid's index-based key callback via items[index].
 */
package net.evnobex.koyominomado.ui

import net.evnobex.koyominomado.design.TemplateFamily

class TemplatePickerItemKey(
    private val key: (TemplateFamily) -> Any,
    private val items: List<TemplateFamily>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any = key(items[index])
}

/*
 * Turns a per-family content-type function into the grid's index-based callback by looking up
 * items[index].
 */
package net.evnobex.koyominomado.ui

import net.evnobex.koyominomado.design.TemplateFamily

class TemplatePickerItemContentType(
    private val contentType: (TemplateFamily) -> Any?,
    private val items: List<TemplateFamily>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

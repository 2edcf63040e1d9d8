/*
 * Maps a lazy-list index to a content type by passing that position's DisplayedContent to
 * contentType.
 */
package net.evnobex.koyominomado.ui

import net.evnobex.koyominomado.design.DisplayedContent

class DisplayedContentTypeIndex(
    private val contentType: (@ParameterName(name = "item") DisplayedContent) -> Any?,
    private val items: List<DisplayedContent>,
) : (@ParameterName(name = "index") Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

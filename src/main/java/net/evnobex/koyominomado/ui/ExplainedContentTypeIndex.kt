/*
 * Maps a lazy-list index to a content type by passing that position's ExplainedContent to the
 * contentType function.
 */
package net.evnobex.koyominomado.ui

import net.evnobex.koyominomado.design.ExplainedContent

class ExplainedContentTypeIndex(
    private val contentType: (@ParameterName(name = "item") ExplainedContent) -> Any?,
    private val items: List<ExplainedContent>,
) : (@ParameterName(name = "index") Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Turns an index into items[i]'s content type, so an item-based function serves an index-based
 * list.
 */
package net.evnobex.koyominomado.ui

internal class CatalogColorItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}

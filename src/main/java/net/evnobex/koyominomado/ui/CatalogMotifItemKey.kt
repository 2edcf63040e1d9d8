/*
 * Turns an index into items[i]'s key; an index outside items throws.
 */
package net.evnobex.koyominomado.ui

internal class CatalogMotifItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any = key(items[i])
}

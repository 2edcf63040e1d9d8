/*
 * Looks up the item at the index and returns key's result for it.
 */
package net.evnobex.koyominomado.ui

/** items(key) 用: index の項目からキーを求める。 */
class GridItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

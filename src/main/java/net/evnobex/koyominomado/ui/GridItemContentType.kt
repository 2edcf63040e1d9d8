/*
 * Looks up the item at the index and returns contentType's result for it. An out-of-range index
 * throws.
 */
package net.evnobex.koyominomado.ui

/** items(contentType) 用: index の項目から内容の種類を求める。 */
class GridItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Maps an index to contentType(items[idx]); an out-of-range index throws.
 */
package net.evnobex.koyominomado.ui

// インデックス → 要素の contentType。
class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}

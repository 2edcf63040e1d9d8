/*
 * Maps an index to key(items[idx]); out-of-range indices throw.
 */
package net.evnobex.koyominomado.ui

// インデックス → 要素のキー。
class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = key(items[idx])
}

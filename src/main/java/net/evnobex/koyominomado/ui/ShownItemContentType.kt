/*
 * Returns the supplied contentType result for the QuickItem at an index, and throws for an index
 * outside items.
 */
package net.evnobex.koyominomado.ui

import net.evnobex.koyominomado.design.QuickItem

/**
 * 子リスト contentType の関数。index の項目に contentType を適用する。
 */
internal class ShownItemContentType(
    private val contentType: (QuickItem) -> Any?,
    private val items: List<QuickItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

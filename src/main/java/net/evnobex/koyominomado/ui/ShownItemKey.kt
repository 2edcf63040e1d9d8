package net.evnobex.koyominomado.ui

import net.evnobex.koyominomado.design.QuickItem

/** 子リスト key の関数。index の項目に key を適用する。 */
internal class ShownItemKey(
    private val key: (QuickItem) -> Any,
    private val items: List<QuickItem>
) : (Int) -> Any {
    /**
     * index must lie within items, or List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

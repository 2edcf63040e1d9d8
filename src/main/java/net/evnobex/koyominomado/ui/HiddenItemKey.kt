package net.evnobex.koyominomado.ui

/**
 * 子リスト key の関数。index の項目に key を適用する。
 */
internal class HiddenItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    /**
     * index must lie within items, or List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

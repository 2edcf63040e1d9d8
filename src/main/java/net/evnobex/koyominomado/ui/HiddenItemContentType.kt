package net.evnobex.koyominomado.ui

/**
 * 子リスト contentType の関数。index の項目に contentType を適用する。
 */
internal class HiddenItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * index must lie within items, or List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

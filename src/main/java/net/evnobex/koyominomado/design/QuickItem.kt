package net.evnobex.koyominomado.design

/** クイックカードの表示項目: 1 項目が複数の要素にまたがる。 */
data class QuickItem(val key: String, val label: String, val elements: List<DesignElement>) {
    /** 表示中(visible かつ quickHidden でない)の要素が一つでもあれば ON。 */
    val enabled: Boolean get() = elements.any { it.visible && !it.quickHidden }

    /**
     * 書き出す要素。
     * ON → 表示中の要素だけ / OFF → visible な要素すべて(quickHidden のものも含む)。
     * [rememberHidden]=false では常に表示中の要素だけで、OFF 項目からは何も返らない。
     */
    fun selectedElements(rememberHidden: Boolean = true): List<DesignElement> {
        // An OFF item under rememberHidden keeps its quickHidden elements so they can be written
        // out as hidden.
        val hide = rememberHidden && !enabled
        return elements.filter { it.visible && (hide || !it.quickHidden) }
    }
}

/*
 * Sorts quick items by a single rank. Image items rank -30 and text items from the listed source
 * kinds rank -20, so both come before any ordered index. Other items take their index in
 * QuickDesign.ordered, or 100 if absent.
 */
package net.evnobex.koyominomado.design

/**
 * レシピ順: 画像の項目を先頭に、次にカスタム・旬・配色ストーリー・ミックス・月・太陽の
 * 文字の項目、その後は QuickDesign.ordered の順(載っていないものは最後)。
 */
class RecipeItemsComparator(private val d: WindowDesign) : Comparator<QuickItem> {

    private val textKinds = listOf(SourceKind.CUSTOM, SourceKind.SEASON,
        SourceKind.COLOR_STORY, SourceKind.MIX, SourceKind.MOON, SourceKind.SUN)

    private fun rank(item: QuickItem): Int {
        // Every item needs at least one element, because first() throws on an empty list.
        val first = item.elements.first()
        if (first.kind == ElementKind.IMAGE) return -30
        if (first.kind == ElementKind.TEXT) {
            val source = d.source(first.sourceId)
            if (source != null && source.kind in textKinds) return -20
        }
        val i = QuickDesign.ordered.indexOf(item.key)
        return if (i >= 0) i else 100
    }

    /**
     * Equal ranks return 0, so two image items compare as equal.
     */
    override fun compare(a: QuickItem, b: QuickItem): Int = compareValues(rank(a), rank(b))
}

/*
 * Holds one node of an immutable layout tree, with grid, padding, text-flow and element settings.
 * Every change returns a new tree built with copy. Lookups and edits walk this node and its
 * children depth-first and match nodes or elements by id.
 */
package net.evnobex.koyominomado.design

import net.evnobex.koyominomado.data.Lighting
import net.evnobex.koyominomado.data.PaperStyle

data class LayoutNode(
    val id: String = designId(),
    val name: String = "領域",
    val kind: LayoutKind = LayoutKind.REGION,
    val children: List<LayoutNode> = emptyList(),
    val elements: List<DesignElement> = emptyList(),
    val weight: Float = 1f,
    val box: RelativeBox = RelativeBox(),
    val rows: Int = 2,
    val columns: Int = 2,
    val row: Int = 0,
    val column: Int = 0,
    val rowSpan: Int = 1,
    val colSpan: Int = 1,
    val gap: Float = 0f,
    val padding: Float = 8f,
    val background: String = "inherit",
    val opacity: Int = 100,
    val corners: Float = 0f,
    val border: Float = 0f,
    val clip: Boolean = true,
    val shared: Boolean = false,
    val paper: PaperStyle? = null,
    val lighting: Lighting? = null,
    val textFlow: TextFlow = TextFlow.COLUMN,
    val textGap: Float = 4f,
    val textAlign: Align = Align.START,
    val wrapItems: Boolean = false,
    val separator: String = "",
    /** 領域の高さの決め方。 */
    val heightMode: HeightMode = HeightMode.WEIGHT,
    /** 高さの下限。 */
    val minimumHeight: Float = 0f,
    /** 固定高さ。 */
    val fixedHeight: Float = 48f,
    /** null なら padding を使う。 */
    val paddingX: Float? = null,
    /** null なら padding を使う。 */
    val paddingY: Float? = null,
    val textStyleRole: TextRole = TextRole.CAPTION,
    /** 空のとき場所を詰めるか。 */
    val collapseWhenEmpty: Boolean = false,
) {
    /**
     * A null paddingX falls back to padding, so with the defaults both axes get 8.
     */
    val horizontalPadding: Float get() = paddingX ?: padding
    val verticalPadding: Float get() = paddingY ?: padding
    /**
     * Lists nodes in pre-order: this node first, then each child's subtree in turn.
     */
    fun walk(): List<LayoutNode> = listOf(this) + children.flatMap(LayoutNode::walk)
    /**
     * Keeps every REGION node at any depth, including nodes that have children.
     */
    fun leaves(): List<LayoutNode> = walk().filter { it.kind == LayoutKind.REGION }
    /**
     * Returns the first pre-order match, so the root wins over a descendant with the same id.
     */
    fun find(id: String): LayoutNode? = walk().firstOrNull { it.id == id }

    /**
     * Once a node matches, update receives it whole and its children are not searched further.
     * With no match, an equal tree is rebuilt.
     */
    fun edit(id: String, update: (LayoutNode) -> LayoutNode): LayoutNode =
        if (this.id == id) update(this) else copy(children = children.map { it.edit(id, update) })

    /**
     * Applies update to every element with this id at every depth, because each child is searched
     * as well.
     */
    fun editElement(id: String, update: (DesignElement) -> DesignElement): LayoutNode = copy(
        elements = elements.map {
            if (it.id != id) it else update(it).let {
              updated ->
              // 非表示から表示に戻ったときは、最後の真偽値項目を false に戻す。
              if (updated.visible != it.visible && updated.visible) with(updated) {
                  // Only a change from hidden to visible takes this path. The first 47 components
                  // pass through unchanged, and the last constructor argument is set to false.
                  copy(
                      component1(), component2(), component3(), component4(), component5(), component6(),
                      component7(), component8(), component9(), component10(), component11(), component12(),
                      component13(), component14(), component15(), component16(), component17(), component18(),
                      component19(), component20(), component21(), component22(), component23(), component24(),
                      component25(), component26(), component27(), component28(), component29(), component30(),
                      component31(), component32(), component33(), component34(), component35(), component36(),
                      component37(), component38(), component39(), component40(), component41(), component42(),
                      component43(), component44(), component45(), component46(), component47(), false,
                  )
              } else updated
            }
        },
        children = children.map { it.editElement(id, update) },
    )
    /**
     * Drops matching elements from this node and from all its descendants.
     */
    fun removeElement(id: String): LayoutNode =
        copy(elements = elements.filterNot { it.id == id }, children = children.map { it.removeElement(id) })
    /**
     * Removes matching children at any depth, but never this node itself, even when its own id
     * matches.
     */
    fun removeNode(id: String): LayoutNode =
        copy(children = children.filterNot { it.id == id }.map { it.removeNode(id) })
    /**
     * Gives fresh ids to this node, its elements and every descendant, so find and edit can tell
     * the copy apart from its source.
     */
    fun duplicate(): LayoutNode = copy(
        id = designId(),
        elements = elements.map { it.copy(id = designId()) },
        children = children.map(LayoutNode::duplicate),
    )
}

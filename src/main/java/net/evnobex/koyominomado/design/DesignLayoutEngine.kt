/*
 * Lays out a tree of LayoutNode on a canvas and edits such trees. regions walks the tree once and
 * gives each visited node an outer rectangle and a padded content rectangle, splitting rows and
 * columns by weight (or by measured height), grids into equal cells, and stacks by fractional
 * boxes. split turns a node into a container of new children. merge runs regions on a 1000 by 1000
 * canvas and flattens the result into one REGION of elements. joinCells uses merge to fuse a
 * rectangular block of grid cells into one cell.
 */
package net.evnobex.koyominomado.design

import kotlin.math.max
import kotlin.math.min

object DesignLayoutEngine {
    fun regions(
        root: LayoutNode,
        width: Float,
        height: Float,
        padding: Float = 0f,
        includeContainers: Boolean = false,
        verticalPadding: Float = padding,
        measureHeight: ((LayoutNode, Float) -> Float)? = null,
    ): List<RegionBounds> {
        val result = mutableListOf<RegionBounds>()
        fun visit(node: LayoutNode, rect: DesignRect) {
            // Each recorded entry holds the node's outer rect and its rect inset by the node's own
            // padding; containers are recorded only when includeContainers is set.
            if (node.kind == LayoutKind.REGION || includeContainers) result += RegionBounds(node, rect, rect.inside(node.horizontalPadding, node.verticalPadding))
            // Regions are leaves, so any children a REGION holds are never laid out.
            if (node.kind == LayoutKind.REGION) return
            val content = rect.inside(node.horizontalPadding, node.verticalPadding)
            when (node.kind) {
                LayoutKind.ROW, LayoutKind.COLUMN -> {
                    val horizontal = node.kind == LayoutKind.ROW
                    val total = if (horizontal) content.width else content.height
                    // The gap is capped at total / (2 × child count). For example, total 100 with
                    // 3 children caps it at 16.67, leaving available = 100 − 33.33 = 66.67.
                    val gap = node.gap.coerceIn(0f, if (node.children.size > 1) total / (node.children.size * 2f) else 0f)
                    val available = (total - gap * (node.children.size - 1).coerceAtLeast(0)).coerceAtLeast(0f)
                    // Each weight is floored at 0.01, so a zero weight still gets a sliver and the
                    // sum is never zero.
                    val weightSum = node.children.sumOf { it.weight.coerceAtLeast(0.01f).toDouble() }.toFloat()
                    // Columns with measurable children: fixed and content heights first, the rest shared by weight.
                    val measuredHeights = if (!horizontal && measureHeight != null && node.children.any { it.heightMode != HeightMode.WEIGHT || it.minimumHeight > 0f }) {
                        // Children that share an id share a single map entry, and the later child
                        // overwrites the earlier one.
                        val preliminary = node.children.associate { child ->
                            child.id to when (child.heightMode) {
                                HeightMode.CONTENT -> max(child.minimumHeight, measureHeight(child, content.width))
                                HeightMode.FIXED -> max(child.minimumHeight, child.fixedHeight)
                                HeightMode.WEIGHT -> child.minimumHeight
                            }
                        }
                        // If fixed and content heights already exceed the space, remaining is 0
                        // and weighted children get only their minimum height, so the column
                        // overflows.
                        val remaining = (available - preliminary.values.sum()).coerceAtLeast(0f)
                        // Unlike weightSum, these weights are not floored, so a zero-weight WEIGHT
                        // child gets only its minimum height.
                        val heightWeightSum = node.children.filter { it.heightMode == HeightMode.WEIGHT }.sumOf { it.weight.toDouble() }.toFloat()
                        node.children.associate { child ->
                            child.id to preliminary.getValue(child.id) + if (child.heightMode == HeightMode.WEIGHT && heightWeightSum > 0f) remaining * child.weight / heightWeightSum else 0f
                        }
                    } else {
                        null
                    }
                    var cursor = 0f
                    node.children.forEachIndexed { itemIndex, child ->
                        val size = measuredHeights?.get(child.id) ?: if (itemIndex == node.children.lastIndex) (total - cursor).coerceAtLeast(0f) else child.weight.coerceAtLeast(0.01f) * available / weightSum
                        visit(
                            child,
                            if (horizontal) DesignRect(content.x + cursor, content.y, size, content.height)
                            else DesignRect(content.x, content.y + cursor, content.width, size),
                        )
                        cursor += size + gap
                    }
                }
                LayoutKind.GRID -> {
                    // Rows and columns are clamped to 1..8, but the children's row, column and
                    // spans are used unclamped.
                    val rows = node.rows.coerceIn(1, 8)
                    val columns = node.columns.coerceIn(1, 8)
                    // The gap is limited to half of the smaller cell dimension before gaps are
                    // taken out.
                    val gap = node.gap.coerceIn(0f, min(content.width / columns, content.height / rows) / 2f)
                    val cellWidth = (content.width - gap * (columns - 1)) / columns
                    val cellHeight = (content.height - gap * (rows - 1)) / rows
                    // For example, width 300 with 3 columns and gap 10 gives cellWidth 93.33. A
                    // child at column 1 with colSpan 2 then gets x 103.33 and width 196.67.
                    node.children.forEach { child ->
                        visit(
                            child,
                            DesignRect(
                                x = content.x + child.column * (cellWidth + gap),
                                y = content.y + child.row * (cellHeight + gap),
                                width = cellWidth * child.colSpan + gap * (child.colSpan - 1),
                                height = cellHeight * child.rowSpan + gap * (child.rowSpan - 1),
                            ),
                        )
                    }
                }
                // Each stack child is placed by its fractional box within the parent's content, so
                // children can overlap.
                LayoutKind.STACK -> node.children.forEach { child -> visit(child, content.relative(child.box)) }
                LayoutKind.REGION -> Unit
            }
        }
        // The canvas is kept at least 1 by 1, and the outer padding is removed before the root is
        // visited.
        visit(root, DesignRect(0f, 0f, width.coerceAtLeast(1f), height.coerceAtLeast(1f)).inside(padding, verticalPadding))
        return result
    }

    fun split(node: LayoutNode, kind: LayoutKind, count: Int = 2, rows: Int = 2, columns: Int = 2): LayoutNode {
        // The first child is a copy of the node, so it keeps the node's elements and content.
        val first = node.copy(id = designId(), name = if (kind == LayoutKind.ROW) "左の領域" else "上の領域", weight = 1f, box = RelativeBox(), row = 0, column = 0, rowSpan = 1, colSpan = 1)
        // A grid gets rows × columns children, and any other kind gets at least two.
        val children = (0 until if (kind == LayoutKind.GRID) rows * columns else count.coerceAtLeast(2)).map { index ->
            val region = if (index == 0) first else LayoutNode(name = if (kind == LayoutKind.ROW) "${index + 1}番目の領域" else if (kind == LayoutKind.COLUMN) "${index + 1}段目" else "領域${index + 1}")
            region.copy(
                row = index / columns,
                column = index % columns,
                box = if (kind == LayoutKind.STACK && index > 0) RelativeBox(0.08f, 0.65f, 0.84f, 0.3f) else RelativeBox(),
                background = if (kind == LayoutKind.STACK && index > 0) "none" else if (index == 0) node.background else "inherit",
            )
        }
        // The parent's background is set to "none" because the first child has taken it over.
        return node.copy(
            name = kind.label,
            kind = kind,
            children = children,
            elements = emptyList(),
            rows = rows,
            columns = columns,
            background = "none",
        )
    }

    fun merge(node: LayoutNode): LayoutNode {
        // Laying out on a 1000 by 1000 canvas lets dividing each edge by 1000 turn it back into a
        // fraction of the merged node's content; its padding is left out, since the merged node
        // keeps it.
        val mergedRegions = regions(node.copy(padding = 0f, paddingX = null, paddingY = null), 1_000f, 1_000f)
        // Only REGION leaves are returned here, so container backgrounds are not carried into the
        // merged elements.
        val mergedElements = mergedRegions.flatMap { region ->
            val background = if (region.node.background in listOf("none", "inherit")) emptyList() else listOf(
                DesignElement(
                    kind = ElementKind.RECT,
                    name = "${region.node.name}の背景",
                    foreground = region.node.background,
                    opacity = region.node.opacity,
                    corners = region.node.corners,
                    box = RelativeBox(region.outer.x / 1_000f, region.outer.y / 1_000f, region.outer.width / 1_000f, region.outer.height / 1_000f),
                ),
            )
            val children = region.node.elements.map { element ->
                val local = region.content.relative(element.box)
                element.copy(
                    box = RelativeBox(local.x / 1_000f, local.y / 1_000f, local.width / 1_000f, local.height / 1_000f),
                )
            }
            background + children
        }
        // The subtree is dropped; only the flattened elements remain.
        return node.copy(
            name = "まとめた領域",
            kind = LayoutKind.REGION,
            children = emptyList(),
            elements = mergedElements,
        )
    }

    /**
     * Returns null when the node is not a grid, when fewer than two of its cells are selected, or
     * when the selected cells do not form a filled rectangle.
     */
    fun joinCells(node: LayoutNode, ids: Set<String>): LayoutNode? {
        if (node.kind != LayoutKind.GRID) return null
        val selected = node.children.filter { ids.contains(it.id) }
        if (selected.size < 2) return null
        val firstRow = selected.minOf { it.row }
        val firstColumn = selected.minOf { it.column }
        val lastRow = selected.maxOf { it.row + it.rowSpan }
        val lastColumn = selected.maxOf { it.column + it.colSpan }
        // The selected cells must fill their bounding rectangle exactly.
        if (selected.sumOf { it.rowSpan * it.colSpan } != (lastRow - firstRow) * (lastColumn - firstColumn)) return null
        // Each cell becomes a fractional box of the block. In a block two columns wide, a cell in
        // the second column gets x 0.5 and width 0.5.
        val merged = merge(
            LayoutNode(
                kind = LayoutKind.STACK,
                padding = 0f,
                children = selected.map { it.copy(box = RelativeBox(
                    (it.column - firstColumn).toFloat() / (lastColumn - firstColumn),
                    (it.row - firstRow).toFloat() / (lastRow - firstRow),
                    it.colSpan.toFloat() / (lastColumn - firstColumn),
                    it.rowSpan.toFloat() / (lastRow - firstRow),
                )) },
            ),
        ).copy(row = firstRow, column = firstColumn, rowSpan = lastRow - firstRow, colSpan = lastColumn - firstColumn)
        // The merged cell is appended after the unselected cells, so its position in the list
        // changes.
        return node.copy(children = node.children.filterNot { ids.contains(it.id) } + merged)
    }
}

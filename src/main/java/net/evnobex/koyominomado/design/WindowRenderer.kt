/*
 * Renders a window design into an ARGB bitmap and returns it with the data needed to read and
 * report on it. `render` sizes the bitmap and resolves the design's content for a moment and
 * panel, then asks the layout engine for region bounds. It uses `Painter::measureHeight` as the
 * height callback for that layout. `drawNode` walks the layout tree and gives each node its own
 * `Painter`, which inherits the parent's background colour and clip rectangle. Painters share the
 * canvas and the warning, speech and reading-target lists, and all of these fill up while the tree
 * is drawn. Warnings and speech are then merged into the returned summary.
 */
package net.evnobex.koyominomado.design

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.TypedValue
import java.time.Instant
import java.util.Random
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import net.evnobex.koyominomado.data.Lighting
import net.evnobex.koyominomado.data.PaperStyle
import net.evnobex.koyominomado.ui.MotifArtwork

object WindowRenderer {
    /**
     * Draws in design units of `width` by `height`, not in bitmap pixels. The canvas scale at the
     * top maps those units onto the bitmap, so every coordinate later in the pass is a design
     * coordinate. `edge` requests the pixel length of the longer side, and `panel` picks which
     * slice of a multi-panel group is drawn.
     */
    fun render(
        context: Context,
        design: WindowDesign,
        width: Float = design.frame.width,
        height: Float = design.frame.height,
        at: Instant = Instant.now(),
        panel: Int = 0,
        textMultiplier: Float = 1f,
        edge: Int = 900
    ): RenderedWindow {
        val safeWidth = width.coerceAtLeast(1f)
        val safeHeight = height.coerceAtLeast(1f)
        // `edge` is clamped to 80..1200 and divided by the longer side, and the result is capped
        // at 2. For example, a 300×150 frame with edge 900 gives 900/300 = 3, which is capped to
        // 2, so the bitmap is 600×300.
        val scale = (edge.coerceIn(80, 1200) / maxOf(safeWidth, safeHeight)).coerceAtMost(2f)
        val bitmap = Bitmap.createBitmap(
            (safeWidth * scale).roundToInt().coerceAtLeast(1),
            (safeHeight * scale).roundToInt().coerceAtLeast(1),
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        // Separate x and y factors absorb the rounding of the bitmap size, so the design rectangle
        // fills the bitmap exactly.
        canvas.scale(bitmap.width / safeWidth, bitmap.height / safeHeight)
        val layout = design.layout(safeWidth, safeHeight, panel)
        val resolved = DesignContentResolver.resolve(design, at, panel, safeWidth, safeHeight)
        val regionBounds = mutableListOf<RegionBounds>()
        val readingTargets = mutableListOf<ReadingElement>()
        val warnings = mutableListOf<RenderWarning>()
        val speech = mutableListOf<String>()
        // `pageColor` is the page background after opacity is applied. The root painter uses it to
        // choose readable ink and to judge contrast.
        val page = DesignColors.resolve(design.background, resolved, DesignColors.LIGHT)
        val pageColor = DesignColors.composite(page, DesignColors.LIGHT, design.opacity)
        val pageClip = RectF(0f, 0f, safeWidth, safeHeight)
        val painter = Painter(context, canvas, resolved, warnings, speech, textMultiplier, pageColor, pageClip)
        // The predicate copies each element with `whenVisible` set to ALWAYS. An element hidden
        // only by day or night therefore still counts as visible to `displayRoot`.
        val renderedLayout = QuickDesign.displayRoot(layout, resolved.night) { element ->
            painter.isVisible(element.copy(whenVisible = Visibility.ALWAYS))
        }
        // The layout engine calls back into `painter.measureHeight` to size content-driven nodes.
        // The result is keyed by node id so that `drawNode` can look up each node's box.
        val bounds = DesignLayoutEngine.regions(
            renderedLayout,
            safeWidth,
            safeHeight,
            design.horizontalPadding,
            true,
            design.verticalPadding,
            painter::measureHeight
        ).associateBy { it.node.id }
        val sheet = RectF(0f, 0f, safeWidth, safeHeight)
        val clip = Path().apply {
            addRoundRect(sheet, design.corners, design.corners, Path.Direction.CW)
        }
        // The rounded-corner clip is set before any drawing, so surfaces, elements and texture all
        // stay inside the sheet's rounded outline.
        canvas.clipPath(clip)
        painter.surface(sheet, design.background, design.opacity, design.corners)
        drawNode(bounds, resolved, context, canvas, warnings, speech, textMultiplier, design, panel, regionBounds, safeWidth, safeHeight, readingTargets, renderedLayout, painter)
        // The grain is drawn last, over every node, and is skipped for CUTOUT paper.
        if (design.texture && design.paper != PaperStyle.CUTOUT) painter.texture(safeWidth, safeHeight)
        // Produces at most one warning per element id. It keeps the first warning's fields and
        // joins the distinct reasons with newlines. For example, two identical width warnings and
        // one height warning on the same element become a single entry with two reason lines.
        val reported = warnings.groupBy { it.elementId }.map { (_, elementWarnings) ->
            val first = elementWarnings.first()
            first.copy(reason = elementWarnings.map { it.reason }.distinct().joinToString("\n"))
        }
        // The spoken description is an optional prefix for a fixed moment, then the distinct
        // element descriptions in drawing order, then a closing tap hint.
        val accessibility = buildString {
            if (design.fixedAt != null) append("固定した一枚。")
            append(speech.distinct().joinToString("。"))
            append("。タップして解説を読む。")
        }
        return RenderedWindow(bitmap, regionBounds, reported, accessibility, bounds.values.toList(), readingTargets)
    }

    /**
     * Draws one layout node and then recurses into its children. It returns silently when the
     * layout engine gave the node no bounds. Its children are drawn after the node's own surface,
     * elements and separators, so they paint on top.
     */
    private fun drawNode(
        bounds: Map<String, RegionBounds>,
        resolved: ResolvedDesign,
        context: Context,
        canvas: Canvas,
        warnings: MutableList<RenderWarning>,
        speech: MutableList<String>,
        textMultiplier: Float,
        design: WindowDesign,
        panel: Int,
        regionBounds: MutableList<RegionBounds>,
        width: Float,
        height: Float,
        readingTargets: MutableList<ReadingElement>,
        node: LayoutNode,
        painter: Painter
    ) {
        val item = bounds[node.id] ?: return
        // Explicit DAY or NIGHT forces a mode for this node. AUTO goes back to the design-wide
        // night flag. A null lighting inherits the parent painter's mode, so a subtree under a
        // NIGHT node stays dark.
        val darkness = when (node.lighting) {
            Lighting.DAY -> false
            Lighting.NIGHT -> true
            Lighting.AUTO -> resolved.night
            null -> painter.resolved.night
        }
        val localDesign = painter.d.copy(paper = node.paper ?: painter.d.paper)
        // For "inherit" or "none" the parent's background colour is kept. Ink and contrast checks
        // then still see the colour that is really beneath this node.
        val nodeBackground = if (node.background in listOf("inherit", "none")) {
            painter.background
        } else {
            val resolvedColor = DesignColors.resolve(
                node.background,
                painter.resolved.copy(night = darkness),
                painter.background
            )
            DesignColors.composite(resolvedColor, painter.background, node.opacity)
        }
        val localClip = RectF(painter.clipArea)
        // `intersect` returns false when the two rectangles do not overlap. In that case the clip
        // is emptied rather than left at the parent's area. The clip only narrows when the node
        // asks for clipping.
        if (node.clip && !localClip.intersect(item.outer.rect())) localClip.setEmpty()
        val localPainter = Painter(
            context,
            canvas,
            painter.resolved.copy(design = localDesign, night = darkness),
            warnings,
            speech,
            textMultiplier,
            nodeBackground,
            localClip
        )
        // Save and restore bracket the node's clip path and everything drawn inside it, including
        // children. Without them the clip would also cut off sibling nodes drawn later.
        canvas.save()
        if (item.node.clip) {
            canvas.clipPath(Path().apply { addRoundRect(item.outer.rect(), item.node.corners, item.node.corners, Path.Direction.CW) })
        }
        if (item.node.background !in listOf("none", "inherit")) {
            localPainter.surface(item.outer.rect(), item.node.background, item.node.opacity, item.node.corners)
        }
        if (item.node.border > 0f) localPainter.border(item.outer.rect(), item.node.border, item.node.corners)
        // For a shared node spread over several panels, the content rectangle is widened to span
        // the whole panel grid and shifted back by this panel's column and row. Only this panel's
        // slice then lands in the node box. For example, with 2 columns, 1 row, a gap of 10,
        // content x 20 and width 100, panel 1 gets x = 20 − 110 = −90 and width 210.
        val layoutContent = if (item.node.shared && design.panelCount > 1) {
            val column = panel % design.groupColumns
            val row = panel / design.groupColumns
            DesignRect(
                item.content.x - column * (item.content.width + design.groupGap),
                item.content.y - row * (item.content.height + design.groupGap),
                item.content.width * design.groupColumns + design.groupGap * (design.groupColumns - 1),
                item.content.height * design.groupRows + design.groupGap * (design.groupRows - 1)
            )
        } else {
            item.content
        }
        // Flow layout fixes the text boxes first. `position` then moves auto-positioned non-text
        // elements; text is left unmoved.
        val elements = localPainter.flowElements(item.node, layoutContent).map { element ->
            element.copy(box = localPainter.position(element))
        }
        // Only REGION nodes are reported as region bounds. They carry the elements with their
        // final resolved boxes.
        if (node.kind == LayoutKind.REGION) {
            regionBounds += item.copy(node = node.copy(elements = elements))
        }
        // `lineIds` is filled by `flowElements` only in ROW text flow. `lineTops` takes the
        // smallest y on each line, so every element in a line reports the same reading top.
        val rows = elements.filter { localPainter.lineIds.containsKey(it.id) }.groupBy { localPainter.lineIds.getValue(it.id) }
        val lineTops = rows.mapValues { (_, rowElements) ->
            rowElements.minOf { layoutContent.relative(it.box).y }
        }
        // Reading targets are collected before any drawing. Elements that are not visible, or that
        // are hidden by layout, get none.
        elements.filter { localPainter.isVisible(it) && !it.layoutHidden }.forEach { element ->
            val box = layoutContent.relative(element.box).inside(element.horizontalPadding, element.verticalPadding)
            val targetClip = RectF(localPainter.clipArea)
            // Targets are also clipped to the page itself, not just to the node's clip area.
            if (!targetClip.intersect(0f, 0f, width, height)) targetClip.setEmpty()
            fun recordTarget(target: DesignElement, rect: DesignRect) {
                // A target is dropped when it is under one unit in either size or lies wholly
                // outside the clip. Its reported top is never above the clip's top edge.
                if (rect.width < 1f || rect.height < 1f || !RectF.intersects(rect.rect(), targetClip)) return
                val top = localPainter.lineIds[target.id]?.let { lineTops[it] } ?: rect.y
                readingTargets += ReadingElement(target, rect, darkness, max(top, targetClip.top))
            }
            val value = resolved.values[element.sourceId]
            if (element.kind in listOf(ElementKind.PALETTE, ElementKind.COLOR) && element.shape != Shape.GRADIENT && value != null) {
                val indices = PaletteLayout.indices(element, design.source(element.sourceId), value)
                // If any selected palette index has no matching slot id, the element falls back to
                // a single target for its whole box.
                if (indices.any { index -> index !in value.slotIds.indices }) {
                    recordTarget(element, box)
                    return@forEach
                }
                // One reading target per drawn swatch.
                indices.forEachIndexed { drawIndex, index ->
                    recordTarget(
                        element.copy(slotIds = listOf(value.slotIds[index])),
                        PaletteLayout.cell(element, box, drawIndex, indices.size)
                    )
                }
            } else {
                recordTarget(element, box)
            }
        }
        // Every element goes to `element()`, which checks visibility itself and reports missing
        // references even for hidden elements. Clipping is not reported for shared multi-panel
        // nodes, because their layout rectangle deliberately extends past the panel.
        elements.forEach { element ->
            localPainter.element(element, layoutContent, node.textGap, !node.shared || design.panelCount <= 1)
        }
        // Separators are only drawn in ROW flow, between neighbouring visible text elements on the
        // same line. Each fills the space between the two boxes, inset by the text gap on each
        // side.
        if (node.separator.isNotBlank() && node.textFlow == TextFlow.ROW) {
            elements.filter { it.kind == ElementKind.TEXT && localPainter.isVisible(it) }.zipWithNext { left, right ->
                if (localPainter.lineIds[left.id] != null && localPainter.lineIds[left.id] == localPainter.lineIds[right.id]) {
                    val start = layoutContent.relative(left.box).right + node.textGap
                    val end = layoutContent.relative(right.box).x - node.textGap
                    localPainter.separator(node, left, RectF(start, layoutContent.relative(left.box).y, end, layoutContent.relative(left.box).bottom), layoutContent.y)
                }
            }
        }
        // Children get `localPainter` as their parent. They inherit this node's background colour,
        // clip area and day or night mode.
        node.children.forEach { child ->
            drawNode(bounds, resolved, context, canvas, warnings, speech, textMultiplier, design, panel, regionBounds, width, height, readingTargets, child, localPainter)
        }
        canvas.restore()
    }

    /**
     * Converts the x, y, width and height form into the left, top, right and bottom form that
     * Android `RectF` expects.
     */
    private fun DesignRect.rect(): RectF = RectF(x, y, right, bottom)

    /**
     * Draws on one node's behalf. `background` is mutable because `element()` swaps in an
     * element's own surface colour while drawing that element and restores it afterwards.
     * `clipArea` is the node's effective clip and is used for clipping warnings.
     */
    internal class Painter(
        val context: Context,
        val c: Canvas,
        val resolved: ResolvedDesign,
        val warnings: MutableList<RenderWarning>,
        val descriptions: MutableList<String>,
        val multiplier: Float,
        var background: Int,
        val clipArea: RectF
    ) {
        val d = resolved.design
        // A single shared `Paint` that `set` reconfigures before each primitive. Callers that
        // change the shader must reset it, as `palette` does after drawing a gradient.
        val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        // Maps each text element id to its line index and to its baseline relative to the content
        // top. Both are written by `flowElements` in ROW flow and read later by `drawNode` and
        // `separator`.
        val lineIds = mutableMapOf<String, Int>()
        val lineBaselines = mutableMapOf<String, Float>()
        // A getter, not a stored value, so ink follows `background` whenever `element()`
        // temporarily swaps it.
        val ink: Int get() = DesignColors.readableInk(background)

        fun color(value: String, foreground: Boolean = true) = DesignColors.resolve(value, resolved, background, foreground)

        // The warning content is the element's resolved text for TEXT elements. For other elements
        // it is the source's title, or the element name when there is no title.
        fun warn(element: DesignElement, reason: String) {
            val reference = if (element.kind == ElementKind.TEXT) {
                DesignContentResolver.fields(element, resolved).joinToString("\n") { it.second }
            } else {
                resolved.values[element.sourceId]?.fields?.get(Field.TITLE) ?: element.name
            }
            warnings += RenderWarning(
                elementId = element.id,
                name = element.name,
                content = reference,
                reason = reason
            )
        }

        // The final alpha is the colour's own alpha scaled by `alpha`/255, which is clamped first.
        // For example, a colour with alpha 200 and an `alpha` of 110 gives 200 × 110 / 255 ≈ 86. A
        // positive `stroke` switches the paint to outline drawing.
        fun set(value: Int, alpha: Int = 255, stroke: Float = 0f) {
            p.color = value
            p.alpha = (Color.alpha(value) * alpha.coerceIn(0, 255) / 255f).roundToInt()
            p.shader = null
            p.colorFilter = null
            p.style = if (stroke > 0f) Paint.Style.STROKE else Paint.Style.FILL
            p.strokeWidth = stroke
        }

        // `opacity` is a percentage mapped to 0..255. For example, 50 × 2.55 = 127.5, which rounds
        // to 128.
        fun surface(rect: RectF, background: String, opacity: Int, corners: Float) {
            if (background == "none") return
            val value = color(background, false)
            set(value, (opacity * 2.55f).roundToInt())
            c.drawRoundRect(rect, corners, corners, p)
        }

        fun border(rect: RectF, width: Float, corners: Float) {
            set(ink, 110, width)
            c.drawRoundRect(rect, corners, corners, p)
        }

        // Converts sp to pixels and divides by screen density, which leaves the system font
        // scaling without the density factor. The design's percentage text scale and the caller's
        // multiplier are then applied. For example, a font scale of 1.3 with value 12, textScale
        // 100 and multiplier 1 gives 15.6.
        fun sp(value: Float): Float {
            val dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, context.resources.displayMetrics) /
                context.resources.displayMetrics.density
            return dp * d.textScale / 100f * multiplier
        }

        // Gives a deterministic pseudo-random spot derived from the element id's hash plus the
        // source seed, so the position is the same on every render. Because x is limited to 1 −
        // width, the box stays inside the area. For example, width 0.3 lets x fall anywhere in [0,
        // 0.7).
        fun position(element: DesignElement): RelativeBox {
            if (!element.autoPosition || element.kind == ElementKind.TEXT) return element.box
            val seed = d.source(element.sourceId)?.seed ?: 0
            val random = Random((element.id.hashCode() + seed).toLong())
            return element.box.copy(
                x = random.nextFloat() * (1f - element.box.width).coerceAtLeast(0f),
                y = random.nextFloat() * (1f - element.box.height).coerceAtLeast(0f)
            )
        }

        // An element is hidden when any of these holds: it is switched off or quick-hidden, it has
        // zero opacity, its day or night restriction does not match, its slot ids are exactly
        // ["none"], or it is a TEXT element with no resolved fields.
        fun isVisible(element: DesignElement): Boolean {
            if (!element.visible || element.quickHidden || element.opacity == 0) return false
            if (element.whenVisible == Visibility.DAY && resolved.night) return false
            if (element.whenVisible == Visibility.NIGHT && !resolved.night) return false
            val value = resolved.values[element.sourceId]
            if (element.slotIds == listOf("none")) return false
            return element.kind != ElementKind.TEXT || DesignContentResolver.fields(element, resolved).isNotEmpty()
        }

        // With tokens, each token is resolved separately and flagged when it names a source and is
        // not a body, description or tagline field; `InlineText.phrase` combines these pairs.
        // Without tokens, the element's fields are joined with the gap. A colour marker overrides
        // the keep-together wrapping.
        fun inline(element: DesignElement, gap: Float): CharSequence {
            val plain = if (element.tokens.isNotEmpty()) {
                element.tokens.map { token ->
                    val text = DesignContentResolver.fields(element.copy(tokens = listOf(token)), resolved).joinToString("") { it.second }
                    text to (token.sourceId.isNotBlank() && token.field !in listOf(
                        Field.BODY,
                        Field.DESCRIPTION,
                        Field.TAGLINE
                    ))
                }.let(InlineText::phrase)
            } else InlineText.join(DesignContentResolver.fields(element, resolved).map { it.second }, gap)
            val marker = markerColor(element)
            if (marker != null) {
                // An outline colour is passed only when the marker colour contrasts with the
                // background by less than 1.5.
                return InlineText.colorLabel(plain.toString(), marker, ink.takeIf { DesignColors.contrast(marker, background) < 1.5 })
            }
            return if (element.keepTogether && !element.vertical) InlineText.atomic(plain.toString()) else plain
        }

        fun markerColor(element: DesignElement): Int? {
            // A marker applies only to a horizontal, token-free, title-only element that
            // references a single slot of a PALETTE source. The colour is looked up at that slot's
            // position in the resolved colours.
            if (!element.showColorMarker || element.vertical || element.tokens.isNotEmpty() || element.fields != listOf(Field.TITLE) || element.slotIds.size != 1) return null
            val source = d.source(element.sourceId)
            if (source?.kind != SourceKind.PALETTE) return null
            val value = resolved.values[element.sourceId] ?: return null
            return value.colors.getOrNull(value.slotIds.indexOf(element.slotIds.single()))?.toInt()
        }

        // Without a separator the row gap is just the text gap. With one, the gap is twice the
        // text gap plus the separator's width at 12 sp. For example, a gap of 4 and a 7.4-unit
        // separator give 8 + 8 = 16.
        fun rowGap(node: LayoutNode): Float {
            if (node.separator.isEmpty()) return node.textGap
            val probe = textPaint(DesignElement(kind = ElementKind.TEXT), 12f)
            return node.textGap * 2f + ceil(probe.measureText(node.separator))
        }

        fun separator(node: LayoutNode, after: DesignElement, area: RectF, contentY: Float) {
            val paint = textPaint(DesignElement(kind = ElementKind.TEXT), 12f)
            // The baseline comes from `flowElements` and is relative to the content top. A missing
            // entry falls back to the content top itself.
            val baseline = contentY + (lineBaselines[after.id] ?: 0f)
            if (paint.measureText(node.separator) > area.width() + 0.5f || baseline + paint.descent() > area.bottom + 0.5f) {
                warnings += RenderWarning(
                    elementId = after.id,
                    name = "${node.name}の区切り",
                    content = node.separator,
                    reason = "区切りを含む行の幅・高さが足りません。行の領域を広げてください。"
                )
            }
            c.save()
            c.clipRect(area)
            c.drawText(node.separator, area.left, baseline, paint)
            c.restore()
        }

        // Packs elements greedily into rows of at most `width`, measuring each at its natural
        // single-line width plus padding. For example, with width 100, gap 10 and three 40-wide
        // items, the row takes 40, then 90, and the third item starts a new row. An item wider
        // than `width` still starts and occupies its own row.
        fun rows(node: LayoutNode, elements: List<DesignElement>, width: Float): List<List<DesignElement>> {
            if (!node.wrapItems) return listOf(elements)
            val rows = mutableListOf<MutableList<DesignElement>>()
            var rowWidth = 0f
            elements.forEach { element ->
                val measured = ceil(Layout.getDesiredWidth(inline(element, node.textGap), textPaint(element, element.fontSize))) +
                    element.horizontalPadding * 2f
                // The check that the last row is not empty stops an oversized first item from
                // opening an empty row ahead of itself.
                if (rows.isEmpty() || rows.last().isNotEmpty() && rowWidth + rowGap(node) + measured > width) {
                    rows += mutableListOf<DesignElement>()
                    rowWidth = 0f
                }
                rowWidth += if (rows.last().isEmpty()) 0f else rowGap(node)
                rows.last() += element
                rowWidth += measured
            }
            return rows
        }

        // Answers the layout engine's question of how tall a node needs to be at `width`.
        // Containers combine their children's heights, and regions measure their text. Padding is
        // added on both sides.
        fun measureHeight(node: LayoutNode, width: Float): Float {
            val usable = (width - node.horizontalPadding * 2f).coerceAtLeast(1f)
            if (node.kind != LayoutKind.REGION) {
                val gaps = (node.children.size - 1).coerceAtLeast(0)
                // The child gap is capped at usable/(2 × child count) when computing widths. For
                // example, 300 usable units and 3 children allow a gap of at most 50.
                val maximumGap = if (node.children.size <= 1) 0f else usable / (node.children.size * 2)
                val availableChildrenWidth = (usable - node.gap.coerceIn(0f, maximumGap) * gaps).coerceAtLeast(0f)
                // Weights below 0.01 are raised to 0.01. This keeps `weightSum` positive and gives
                // every ROW child some width.
                val weightSum = node.children.sumOf { it.weight.coerceAtLeast(0.01f).toDouble() }.toFloat()
                val sizes = node.children.map { child ->
                    val childWidth = if (node.kind == LayoutKind.ROW && weightSum > 0f) {
                        availableChildrenWidth * child.weight.coerceAtLeast(0.01f) / weightSum
                    } else usable
                    when (child.heightMode) {
                        HeightMode.FIXED -> child.fixedHeight
                        // A weighted region that contains art is assumed to need 40 units, but is
                        // never smaller than its minimum height.
                        HeightMode.WEIGHT -> max(
                            child.minimumHeight,
                            if (child.kind == LayoutKind.REGION && child.elements.any { it.kind.isArt }) 40f else measureHeight(child, childWidth)
                        )
                        HeightMode.CONTENT -> measureHeight(child, childWidth)
                    }
                }
                // COLUMN stacks its children and adds gaps. ROW and any other container kind take
                // the tallest child.
                val content = if (node.kind == LayoutKind.COLUMN) sizes.sum() + node.gap * (sizes.size - 1).coerceAtLeast(0) else sizes.maxOrNull() ?: 0f
                return content + node.verticalPadding * 2f
            }
            val elements = node.elements.map { CommonDesign.style(d, it, node) }
            val textElements = elements.filter { it.kind == ElementKind.TEXT && isVisible(it) }
            val textHeight = if (node.textFlow == TextFlow.COLUMN) {
                textElements.sumOf { measureTextHeight(node, it, usable).toDouble() }.toFloat() + node.textGap * (textElements.size - 1).coerceAtLeast(0)
            } else {
                // Each wrapped row is sized by aligning its elements on a shared first-line
                // baseline. The row's height is the largest element height plus that element's
                // shift down to the baseline. The rows are then summed with gaps between them.
                rows(node, textElements, usable).sumOf { row ->
                    val metrics = row.map { element ->
                        val width = ceil(Layout.getDesiredWidth(inline(element, node.textGap), textPaint(element, element.fontSize))) +
                            element.horizontalPadding * 2f
                        TextRowMetrics(
                            element.id,
                            if (element.keepTogether) width else textPaint(element, element.fontSize).textSize,
                            width,
                            0f
                        )
                    }
                    // A 10,000-unit height is passed so that the vertical limit never constrains
                    // the width arrangement while measuring.
                    val arranged = TextRowLayout.arrange(metrics, usable, 10_000f, rowGap(node), node.textAlign)
                    val layouts = row.associate { element ->
                        val textWidth = (arranged.getValue(element.id).width - element.horizontalPadding * 2f).coerceAtLeast(1f)
                        element.id to paragraphLayout(
                            element.copy(shrink = false),
                            inline(element, node.textGap),
                            RectF(0f, 0f, textWidth, 100_000f),
                            element.fontSize
                        )
                    }
                    val baseline = row.maxOfOrNull { elementRow -> layouts.getValue(elementRow.id).getLineBaseline(0) + elementRow.verticalPadding } ?: 0f
                    (row.maxOfOrNull { element ->
                        measureTextHeight(node, element, arranged.getValue(element.id).width) + baseline - layouts.getValue(element.id).getLineBaseline(0) - element.verticalPadding
                    } ?: 0f).toDouble()
                }.toFloat() + node.textGap * (rows(node, textElements, usable).size - 1).coerceAtLeast(0)
            }
            // Any visible art element adds a fixed 60 units below the text.
            val art = if (node.elements.any { it.kind.isArt && isVisible(it) }) 60f else 0f
            return max(node.minimumHeight, node.verticalPadding * 2f + textHeight + art)
        }

        private fun measureTextHeight(node: LayoutNode, element: DesignElement, width: Float): Float {
            val fields = DesignContentResolver.fields(element, resolved).map { it.second }
            // Inline cases measure one combined block. Otherwise each field is a block: the first
            // uses the element's font size and the later ones use 80% of it, but at least 12. For
            // example, 20 gives 16, and 14 gives 11.2, which is raised to 12.
            val blocks = if (node.textFlow == TextFlow.ROW || element.tokens.isNotEmpty() || markerColor(element) != null) {
                listOf(inline(element, node.textGap))
            } else fields.map { if (element.keepTogether) InlineText.atomic(it) else it }
            val blockHeight = blocks.mapIndexed { index, value ->
                paragraphLayout(
                    element.copy(shrink = false),
                    value,
                    RectF(0f, 0f, (width - element.horizontalPadding * 2f).coerceAtLeast(1f), 100_000f),
                    if (index == 0) element.fontSize else max(12f, element.fontSize * 0.8f)
                ).height
            }.sum() + node.textGap * (blocks.size - 1).coerceAtLeast(0)
            // The result is never less than one line's font spacing, even when every block is
            // empty.
            return max(textPaint(element, element.fontSize).fontSpacing, blockHeight) + element.verticalPadding * 2f
        }

        // Computes relative boxes for auto-positioned visible text inside `outer`. Other elements
        // are returned unchanged. When the node has visible art, text is confined to the bottom
        // 34% of the area and the art keeps the top 66%.
        fun flowElements(node: LayoutNode, outer: DesignRect): List<DesignElement> {
            val elements = node.elements.map { CommonDesign.style(d, it, node) }
            val textElements = elements.filter { it.kind == ElementKind.TEXT && it.autoPosition && isVisible(it) }
            if (textElements.isEmpty() || outer.width <= 0f || outer.height <= 0f) return elements
            val art = elements.any { it.kind.isArt && isVisible(it) }
            val textTop = if (art) 0.66f else 0f
            val textHeight = outer.height * (1f - textTop)
            // ROW flow: text is wrapped into rows, each row's widths are arranged, elements are
            // aligned on the row's tallest first baseline, and the rows are stacked downward.
            if (node.textFlow == TextFlow.ROW) {
                val boxes = mutableMapOf<String, RelativeBox>()
                var yOffset = outer.height * textTop
                val rows = rows(node, textElements, outer.width)
                rows.forEachIndexed { rowIndex, row ->
                    val rowMetrics = row.map { element ->
                        val paint = textPaint(element, element.fontSize)
                        val contentWidth = ceil(Layout.getDesiredWidth(inline(element, node.textGap), paint))
                        // The minimum width is the font size, or the full width when the text must
                        // stay together. The desired width is the natural width. Both include
                        // horizontal padding.
                        TextRowMetrics(
                            element.id,
                            if (element.keepTogether) contentWidth + element.horizontalPadding * 2f else paint.textSize + element.horizontalPadding * 2f,
                            contentWidth + element.horizontalPadding * 2f,
                            paint.fontSpacing + element.verticalPadding * 2f,
                            element.priority
                        )
                    }
                    val arranged = TextRowLayout.arrange(rowMetrics, outer.width, textHeight, rowGap(node), node.textAlign)
                    val layouts = row.filterNot { it.vertical }.associate { element ->
                        element.id to paragraphLayout(
                            element,
                            inline(element, node.textGap),
                            RectF(0f, 0f, arranged.getValue(element.id).width - element.horizontalPadding * 2f, textHeight),
                            element.fontSize
                        )
                    }
                    // Vertical elements have no paragraph layout and count as baseline 0.
                    val baseline = row.maxOfOrNull { element -> (layouts[element.id]?.getLineBaseline(0) ?: 0).toFloat() + element.verticalPadding } ?: 0f
                    val rowHeight = row.fold(0f) { current, element ->
                        val box = arranged.getValue(element.id)
                        val layout = layouts[element.id]
                        val alignment = layout?.let { (baseline - it.getLineBaseline(0) - element.verticalPadding).coerceAtLeast(0f) } ?: 0f
                        // Line index and absolute baseline are recorded here for `drawNode` and
                        // `separator`, as a side effect of computing this row's height.
                        lineIds[element.id] = rowIndex
                        lineBaselines[element.id] = yOffset + baseline
                        val elementHeight = (layout?.height?.toFloat() ?: textHeight) + element.verticalPadding * 2f + alignment
                        // Converted to fractions of `outer`. A single row gets the whole text
                        // height less its baseline shift, while stacked rows get their own
                        // heights. The height fraction never falls below 0.001.
                        boxes[element.id] = RelativeBox(
                            box.x / outer.width,
                            (yOffset + alignment) / outer.height,
                            box.width / outer.width,
                            ((if (rows.size == 1) textHeight - alignment else elementHeight - alignment) / outer.height).coerceAtLeast(0.001f)
                        )
                        max(current, elementHeight)
                    }
                    yOffset += rowHeight + node.textGap
                }
                return elements.map { element ->
                    val box = boxes[element.id] ?: return@map element
                    element.copy(box = box, arrangement = Arrangement.INLINE)
                }
            }
            // COLUMN flow: each element's minimum is one line at its smallest allowed font, and
            // its desired height is its full measured height. The desired height is never below
            // the minimum.
            val minimums = textElements.associate {
                it.id to (textPaint(it, if (it.shrink) it.minFont else it.fontSize).fontSpacing + it.verticalPadding * 2f)
            }
            val desired = textElements.associate { element ->
                val fields = DesignContentResolver.fields(element, resolved)
                val height = if (element.vertical) {
                    textHeight
                } else {
                    fields.mapIndexed { index, (_, value) ->
                        val paragraph = element.copy(shrink = false)
                        val content = if (element.tokens.isNotEmpty() || markerColor(element) != null) inline(element, node.textGap)
                        else { if (element.keepTogether) InlineText.atomic(value) else value }
                        paragraphLayout(paragraph, content, RectF(0f, 0f, outer.width - element.horizontalPadding * 2f, textHeight), if (index == 0) element.fontSize else max(12f, element.fontSize * 0.8f)).height.toFloat()
                    }.sum() + node.textGap * (fields.size - 1).coerceAtLeast(0) + element.verticalPadding * 2f
                }
                element.id to max(minimums.getValue(element.id), height)
            }
            // `indices.last` is the count of gaps, and `textElements` is known to be non-empty
            // because of the earlier early return.
            val total = desired.values.sum() + node.textGap * textElements.indices.last
            // When everything fits, the spare height is split equally. For example, a text height
            // of 100, desired heights 30 and 40, and gap 10 give a total of 80. Each element gains
            // 10, so the heights are 40 and 50, at y 0 and 50. Otherwise `arrange` is reused with
            // the axes swapped, passing the height as the main length.
            val boxes = if (total <= textHeight) {
                var y = 0f
                buildMap {
                    textElements.forEach { element ->
                        val height = desired.getValue(element.id) + (textHeight - total) / textElements.size
                        put(element.id, TextRowBox(y, height))
                        y += height + node.textGap
                    }
                }
            } else TextRowLayout.arrange(
                textElements.map { TextRowMetrics(it.id, minimums.getValue(it.id), desired.getValue(it.id), 0f) },
                textHeight,
                outer.width,
                node.textGap,
                Align.START
            )
            return elements.map { element ->
                if (element !in textElements) return@map element
                val box = boxes.getValue(element.id)
                // Because of that axis swap, `box.x` holds the vertical offset and `box.width`
                // holds the height. Both are turned into fractions below `textTop`.
                element.copy(box = RelativeBox(0f, textTop + box.x / outer.height, 1f, box.width / outer.height))
            }
        }

        // Draws one element inside `area`. Missing colour or token references are reported first,
        // for any element that is switched on, so even elements hidden by day or night still
        // produce those warnings. The element is drawn in its own alpha layer, rotated about its
        // centre.
        fun element(element: DesignElement, area: DesignRect, gap: Float = 4f, reportClipping: Boolean = true) {
            if (element.visible && !element.quickHidden && element.slotIds.any { slot ->
                    slot != "none" && slot !in resolved.values[element.sourceId]?.slotIds.orEmpty()
                }) warn(element, "参照する色がありません。表示する色を選び直してください。")
            if (element.visible && !element.quickHidden && element.tokens.any { token ->
                    token.sourceId.isNotBlank() && (
                        token.sourceId !in resolved.values ||
                            token.slotId.isNotBlank() && token.slotId !in resolved.values[token.sourceId]?.slotIds.orEmpty()
                        )
                }) warn(element, "文章の参照先がありません。動く項目を選び直してください。")
            if (!isVisible(element)) return
            val value = resolved.values[element.sourceId] ?: ResolvedValue()
            if (element.slotIds == listOf("none") && value.colors.isNotEmpty()) return
            val position = position(element)
            val outer = area.relative(position)
            val frame = outer.rect()
            // An element with no usable frame is warned about and skipped entirely.
            if (frame.width() < 1f || frame.height() < 1f || area.width <= 0f || area.height <= 0f) {
                warn(element, "余白や領域の大きさにより、描画できる幅・高さがありません。")
                return
            }
            val allowed = clipArea
            // The frame may exceed the painter's clip area by up to 0.6 units before the clipping
            // warning is raised.
            if (reportClipping && (frame.left < allowed.left - 0.6f || frame.top < allowed.top - 0.6f || frame.right > allowed.right + 0.6f || frame.bottom > allowed.bottom + 0.6f)) {
                warn(element, "配置が領域の外に出ています。枠内に入る部分まで表示しています。")
            }
            // The element's surface colour temporarily becomes `background`, so ink and contrast
            // checks inside it see the surface. Both exit paths below restore the saved colour.
            val elementSurface = background
            val surfaceColor = element.background
            val hasSurface = surfaceColor !in listOf("none", "inherit")
            if (hasSurface) {
                background = DesignColors.composite(color(surfaceColor, false), background, element.opacity)
            }
            // Opacity is a percentage turned into layer alpha with integer division. For example,
            // 50 gives 127. The matching `restore` also undoes the rotation.
            c.saveLayerAlpha(null, (element.opacity.coerceIn(0, 100) * 255 / 100))
            c.rotate(element.rotation, frame.centerX(), frame.centerY())
            if (element.background != "none") surface(frame, element.background, 100, element.corners)
            val inner = area.relative(position).inside(element.horizontalPadding, element.verticalPadding).rect()
            if (inner.width() < 1f || inner.height() < 1f) {
                warn(element, "要素の余白が大きく、内容を描く幅・高さがありません。")
                background = elementSurface
                c.restore()
                return
            }
            when (element.kind) {
                ElementKind.TEXT -> text(element, inner, gap)
                ElementKind.MOTIF -> {
                    val motif = value.motifId.ifBlank { "sakura" }
                    c.save()
                    c.clipRect(inner)
                    // Motif art is drawn in a 200-unit space centred on the origin. COVER scales
                    // that space to the longer side and crops it; otherwise it is scaled to the
                    // shorter side.
                    val dimension = if (element.fit == Fit.COVER) max(inner.width(), inner.height()) else min(inner.width(), inner.height())
                    c.translate(inner.centerX(), inner.centerY())
                    c.scale(dimension / 200f, dimension / 200f)
                    val source = d.source(element.sourceId)
                    if (source?.kind == SourceKind.BLOOM) {
                        // Grows from 35% to full size and settles downward while blooming.
                        val resolvedStage = (value.bloomStage / 0.65f).coerceAtMost(1f) * 0.65f + 0.35f
                        val bloomYOffset = (1f - resolvedStage) * 55f
                        c.translate(0f, bloomYOffset)
                        c.scale(resolvedStage, resolvedStage)
                    }
                    if (motif in MotifArtwork.proceduralIds) procedural(motif) else {
                        MotifArtwork.draw(
                            c,
                            motif,
                            element.paper ?: d.paper,
                            resolved.night,
                            color(element.foreground)
                        )
                    }
                    c.restore()
                    descriptions += value.fields[Field.TITLE] ?: ""
                }
                ElementKind.MOON -> {
                    moon(inner, value.moonPhase)
                    descriptions += value.fields[Field.TITLE] ?: ""
                }
                ElementKind.PALETTE, ElementKind.COLOR -> {
                    palette(element, inner, value)
                    val selected = PaletteLayout.indices(element, d.source(element.sourceId), value)
                    descriptions += selected.mapNotNull { value.colorNames.getOrNull(it) }.joinToString("、")
                }
                ElementKind.SUN -> {
                    set(ink, 100, 1f)
                    // The bounding box is doubled downward, so the top half of the ellipse spans
                    // the full inner height.
                    val arc = RectF(inner.left, inner.top, inner.right, inner.bottom + inner.height())
                    c.drawArc(arc, 180f, 180f, false, p)
                    val fraction = value.dayFraction
                    // The angle runs from π to 2π across the day. At fraction 0 the sun sits at
                    // the bottom left, at 0.5 it is at top centre (cos 0, sin −1), and at 1 it is
                    // at the bottom right.
                    val angle = (1.0 + fraction) * PI
                    val sunX = (inner.centerX() + cos(angle) * inner.width() / 2.0).toFloat()
                    val sunY = (inner.bottom + sin(angle) * inner.height()).toFloat()
                    set(Color.rgb(204, 164, 86))
                    c.drawCircle(sunX, sunY, min(inner.width(), inner.height()) * 0.07f, p)
                    if (element.showNames) {
                        smallLabel("${value.fields[Field.RISE] ?: ""} / ${value.fields[Field.SET] ?: ""}", inner, 12f)
                    }
                    descriptions += value.fields[Field.TITLE] ?: ""
                }
                ElementKind.IMAGE -> {
                    val bitmap = ImageAssetRepository(context).read(value.imageId)
                    if (bitmap == null) {
                        val missingSelection = value.imageId.isBlank() || value.imageId == "auto"
                        warn(element, if (missingSelection) "写真を選んでください。" else "画像を読み込めません。画像を選び直してください。")
                        smallLabel(if (missingSelection) "写真を選ぶ" else "画像を選び直す", inner, 12f)
                    } else {
                        c.save()
                        c.clipRect(inner)
                        // COVER fills the box and crops the image; otherwise the whole image is
                        // fitted inside. The zoom multiplies either result. `cropX` and `cropY`
                        // position the overflow: for example, a 200×100 image covering a 100×100
                        // box with cropX 0.5 gets left = −50, which centres it.
                        val fitScale = (if (element.fit == Fit.COVER) {
                            max(inner.width() / bitmap.width, inner.height() / bitmap.height)
                        } else min(inner.width() / bitmap.width, inner.height() / bitmap.height)) * element.imageZoom
                        val drawnWidth = bitmap.width * fitScale
                        val drawnHeight = bitmap.height * fitScale
                        val left = inner.left + (inner.width() - drawnWidth) * element.cropX
                        val top = inner.top + (inner.height() - drawnHeight) * element.cropY
                        set(Color.WHITE)
                        c.drawBitmap(bitmap, null, RectF(left, top, left + drawnWidth, top + drawnHeight), p)
                        c.restore()
                        descriptions += element.name
                    }
                }
                ElementKind.LINE -> { set(color(element.foreground)); c.drawRect(inner, p) }
                ElementKind.RECT, ElementKind.CIRCLE -> {
                    val shapeColor = color(element.foreground)
                    set(shapeColor)
                    drawShape(element, inner)
                    // Palette-derived shape colours that contrast with the background by less than
                    // 1.5 get a thin ink outline, so the shape stays visible.
                    if (element.foreground.startsWith("palette:") && DesignColors.contrast(shapeColor, background) < 1.5) {
                        set(ink, 110, 0.75f)
                        drawShape(element, inner)
                    }
                }
            }
            background = elementSurface
            c.restore()
        }

        private fun drawShape(element: DesignElement, rect: RectF) {
            if (element.kind == ElementKind.CIRCLE) c.drawCircle(rect.centerX(), rect.centerY(), min(rect.width(), rect.height()) / 2f, p)
            else c.drawRoundRect(rect, element.corners, element.corners, p)
        }

        // Draws the selected palette colours either as a single gradient or as separate swatch
        // cells laid out by `PaletteLayout`. Nothing is drawn when no index is selected.
        fun palette(element: DesignElement, rect: RectF, value: ResolvedValue) {
            val indices = PaletteLayout.indices(element, d.source(element.sourceId), value)
            if (indices.isEmpty()) return
            val colors = indices.map { value.colors[it].toInt() }.ifEmpty { listOf(ink) }
            if (element.shape == Shape.GRADIENT) {
                set(colors.first())
                p.shader = LinearGradient(
                    rect.left, rect.top,
                    if (element.arrangement == Arrangement.COLUMN) rect.left else rect.right,
                    if (element.arrangement == Arrangement.COLUMN) rect.bottom else rect.top,
                    if (colors.size == 1) intArrayOf(colors[0], colors[0]) else colors.toIntArray(),
                    null, Shader.TileMode.CLAMP
                )
                c.drawRect(rect, p)
                p.shader = null
                return
            }
            colors.forEachIndexed { index, color ->
                val cell = PaletteLayout.cell(element, DesignRect(rect.left, rect.top, rect.width(), rect.height()), index, colors.size).rect()
                // When names are shown, each cell reserves at least 22 units at its bottom for the
                // label. The swatch is never allowed to extend above the cell top.
                val namesHeight = if (element.showNames) max(18f, sp(12f) * 1.4f) + 4f else 0f
                val swatch = RectF(cell.left, cell.top, cell.right, max(cell.top, cell.bottom - namesHeight))
                val inset = if (element.kind == ElementKind.COLOR) 0f else 2f
                swatch.inset(inset, inset)
                set(color)
                if (element.shape == Shape.CIRCLE) c.drawCircle(swatch.centerX(), swatch.centerY(), min(swatch.width(), swatch.height()) / 2f, p)
                else c.drawRoundRect(swatch, element.corners, element.corners, p)
                if (DesignColors.contrast(color, background) < 1.5) {
                    set(ink, 110, 0.75f)
                    if (element.shape == Shape.CIRCLE) c.drawCircle(swatch.centerX(), swatch.centerY(), min(swatch.width(), swatch.height()) / 2f, p)
                    else c.drawRoundRect(swatch, element.corners, element.corners, p)
                }
                if (element.showNames) {
                    val label = value.colorNames.getOrNull(indices.getOrElse(index) { 0 }).orEmpty()
                    smallLabel(label, RectF(cell.left, max(cell.top, cell.bottom - namesHeight + 4f), cell.right, cell.bottom), 12f, ink)
                }
                // A COLOR element leaves after its first swatch, so it draws only one colour.
                if (element.kind == ElementKind.COLOR) return
            }
        }

        // Has three paths. Plain horizontal fields are stacked as paragraphs, or joined into one
        // inline paragraph for INLINE, WRAP and ROW arrangements. Vertical text goes to
        // `VerticalTextRenderer`. Tokens or a colour marker produce one inline paragraph.
        fun text(element: DesignElement, rect: RectF, gap: Float) {
            val fields = DesignContentResolver.fields(element, resolved)
            if (fields.isEmpty()) return
            val values = fields.map { it.second }
            descriptions += values.joinToString(" ")
            if (element.tokens.isEmpty() && markerColor(element) == null && !element.vertical) {
                if (element.arrangement in listOf(Arrangement.INLINE, Arrangement.WRAP, Arrangement.ROW)) {
                    paragraph(element, inline(element, gap), rect, element.fontSize)
                    return
                }
                var fontSizes = values.indices.map { if (it == 0) element.fontSize else max(12f, element.fontSize * 0.8f) }
                var heights = textHeights(values, element, rect, fontSizes)
                // Every field's size drops by 1 together until the stack fits, or until all sizes
                // reach `minFont`.
                while (element.shrink && heights.sum() + (values.size - 1) * gap > rect.height() && fontSizes.any { it > element.minFont }) {
                    fontSizes = fontSizes.map { max(element.minFont, it - 1f) }
                    heights = textHeights(values, element, rect, fontSizes)
                }
                val free = (rect.height() - heights.sum() - (values.size - 1) * gap).coerceAtLeast(0f)
                // A `verticalAlign` of 1 centres the stack and 2 bottom-aligns it; any other value
                // keeps it at the top. Each paragraph then moves `y` down by its visible height
                // plus the gap.
                var y = rect.top + when (element.verticalAlign) { 1 -> free / 2f; 2 -> free; else -> 0f }
                values.forEachIndexed { index, value ->
                    val textValue = if (element.keepTogether) InlineText.atomic(value) else value
                    y += paragraph(element.copy(verticalAlign = 0, shrink = false), textValue, RectF(rect.left, y, rect.right, rect.bottom), fontSizes[index]) + gap
                }
                return
            }
            if (element.vertical) {
                // INLINE vertical text joins fields with a full-width space. Other arrangements
                // put each field in its own column by joining with a newline.
                val vertical = if (element.arrangement == Arrangement.INLINE) "　" else "\n"
                vertical(element, values.joinToString(vertical), rect)
                return
            }
            paragraph(element, inline(element, gap), rect, element.fontSize)
        }

        // Each value's height is the bottom of its last line, counting only up to `maxLines` lines
        // when a limit is set.
        private fun textHeights(values: List<String>, element: DesignElement, rect: RectF, fontSizes: List<Float>): List<Float> {
            return values.mapIndexed { index, value ->
                val layout = paragraphLayout(element.copy(shrink = false), value, rect, fontSizes[index])
                val lines = if (element.maxLines > 0) min(element.maxLines, layout.lineCount) else layout.lineCount
                layout.getLineBottom(lines - 1).toFloat()
            }
        }

        fun textPaint(element: DesignElement, size: Float) = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            // High-contrast designs ignore the element's colour and always use ink.
            color = if (d.highContrast) ink else this@Painter.color(element.foreground)
            textSize = sp(size)
            typeface = Typeface.create(if (element.serif) "serif" else "sans-serif", if (element.bold) Typeface.BOLD else Typeface.NORMAL)
            letterSpacing = element.letterSpacing
        }

        // With `shrink` set, the font size steps down by 1 until the layout fits its height, line
        // limit and width, or reaches `minFont`. Without `shrink`, the requested size is used even
        // if the text overflows.
        fun paragraphLayout(element: DesignElement, value: CharSequence, rect: RectF, requestedSize: Float): StaticLayout {
            var fontSize = requestedSize
            var paint = textPaint(element, fontSize)
            var layout = makeLayout(value, paint, rect, element)
            if (element.shrink) {
                while (exceeds(layout, rect, element) && fontSize > element.minFont) {
                    fontSize = max(element.minFont, fontSize - 1f)
                    paint = textPaint(element, fontSize)
                    layout = makeLayout(value, paint, rect, element)
                }
            }
            return layout
        }

        private fun makeLayout(value: CharSequence, paint: TextPaint, rect: RectF, element: DesignElement): StaticLayout {
            val alignment = when (element.align) {
                Align.CENTER -> Layout.Alignment.ALIGN_CENTER
                Align.END -> Layout.Alignment.ALIGN_OPPOSITE
                else -> Layout.Alignment.ALIGN_NORMAL
            }
            // The 0.01 guards against float truncation losing a pixel. For example, 99.999 becomes
            // 100 rather than 99, and the width is never less than 1.
            return StaticLayout.Builder.obtain(value, 0, value.length, paint, (rect.width() + 0.01f).toInt().coerceAtLeast(1))
                .setAlignment(alignment)
                .setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE)
                .setIncludePad(false)
                .setLineSpacing(0f, element.lineSpacing)
                .build()
        }

        // Lines wider than the rectangle can still occur when a run cannot be broken, for example
        // text kept together. This is why each line is checked on top of the overall height.
        private fun exceeds(layout: StaticLayout, rect: RectF, element: DesignElement): Boolean {
            if (layout.height > rect.height() + 0.1f) return true
            if (element.maxLines > 0 && layout.lineCount > element.maxLines) return true
            return (0 until layout.lineCount).any { index -> layout.getLineWidth(index) > rect.width() + 0.5f }
        }

        // Draws the layout and returns the visible height, which `text()` uses to stack the next
        // paragraph. Lines beyond `maxLines` are hidden by clipping the bottom edge rather than by
        // rebuilding the layout.
        fun paragraph(element: DesignElement, value: CharSequence, rect: RectF, requestedSize: Float): Float {
            val layout = paragraphLayout(element, value, rect, requestedSize)
            if (rect.width() < 1f || rect.height() < 1f) {
                warn(element, "前の文字と余白で領域が埋まり、この項目を表示する空きがありません。")
                return layout.height.toFloat()
            }
            if (layout.height > rect.height() + 0.1f) warn(element, "高さが足りません（必要 ${layout.height} dp / 表示できる高さ ${rect.height().roundToInt()} dp）。幅 ${rect.width().roundToInt()} dp で ${layout.lineCount} 行になります。")
            val overflows = (0 until layout.lineCount).any { layout.getLineWidth(it) > rect.width() + 0.5f }
            if (overflows) warn(element, "文字の幅が表示できる幅 ${rect.width().roundToInt()} dp を超えています。")
            val lineLimit = if (element.maxLines > 0) min(element.maxLines, layout.lineCount) else layout.lineCount
            if (lineLimit < layout.lineCount) warn(element, "行数を ${element.maxLines} 行に制限しています。全文は ${layout.lineCount} 行です。")
            // `lineLimit` is at least 1 for any built layout, so the index of the last visible
            // line is never negative.
            val visibleHeight = layout.getLineBottom(lineLimit - 1).toFloat()
            val free = (rect.height() - visibleHeight).coerceAtLeast(0f)
            val top = rect.top + when (element.verticalAlign) { 1 -> free / 2f; 2 -> free; else -> 0f }
            c.save()
            c.clipRect(rect.left, rect.top, rect.right, min(rect.bottom, top + visibleHeight))
            c.translate(rect.left, top)
            layout.draw(c)
            c.restore()
            return visibleHeight
        }

        fun vertical(element: DesignElement, value: String, rect: RectF) {
            val measurement = VerticalTextRenderer.draw(c, value, rect, element) { textPaint(element, it) }
            if (measurement.truncated || !measurement.visible) {
                val capacity = if (element.maxLines > 0) "、または列数の上限（${element.maxLines} 列）" else ""
                warn(element, "縦書きの幅・高さ${capacity}を超えています。入る部分まで表示しています。")
            }
        }

        fun smallLabel(value: String, rect: RectF, size: Float, inkColor: Int = ink) {
            val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = inkColor; textSize = sp(size) }
            // The warning is raised when the label is shorter than one line or wider than its
            // rectangle. The id is built from the label text, so repeated identical labels merge
            // into one warning in `render`.
            if (rect.height() < paint.descent() - paint.ascent() || paint.measureText(value) > rect.width()) {
                warnings += RenderWarning(
                    elementId = "label:$value",
                    name = "絵に添えたラベル",
                    content = value,
                    reason = "ラベルの幅・高さが足りません。絵の領域を広げるか、名前を別の文字として添えてください。"
                )
            }
            c.save()
            c.clipRect(rect)
            // Subtracting the negative ascent places the top of the glyphs at the top of the
            // rectangle.
            c.drawText(value, rect.left, rect.top - paint.ascent(), paint)
            c.restore()
        }

        // Draws a dark disc, then the lit region as a closed path. The path runs down the limb on
        // the lit side and back along an ellipse whose x scale is cos(2π·phase). For example,
        // phase 0.25 gives scale 0, a half moon lit on the right. Phase 0 gives scale 1, so the
        // path folds back onto itself and no area is lit. Phase 0.5 gives the left limb and then
        // the right limb, a full disc.
        fun moon(rect: RectF, phase: Double) {
            val radius = min(rect.width(), rect.height()) * 0.46f
            c.save()
            c.translate(rect.centerX(), rect.centerY())
            set(if (resolved.night) Color.rgb(44, 59, 65) else Color.rgb(194, 197, 188))
            c.drawCircle(0f, 0f, radius, p)
            val path = Path()
            val waxing = phase < 0.5
            val direction = if (waxing) 1 else -1
            val light = cos(2.0 * phase * PI).toFloat()
            // The 101 samples cover y from −radius to +radius in steps of 2·radius/100.
            repeat(101) { index ->
                val y = -radius + (2f * radius * index / 100f)
                val x = (sqrt((radius * radius - y * y).coerceAtLeast(0f)) * direction)
                if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            for (index in 100 downTo 0) {
                val y = -radius + (2f * radius * index / 100f)
                val outline = sqrt((radius * radius - y * y).coerceAtLeast(0f)) * direction
                path.lineTo(outline * light, y)
            }
            path.close()
            set(if (resolved.night) Color.rgb(241, 222, 171) else Color.rgb(239, 215, 154))
            c.drawPath(path, p)
            c.restore()
        }

        // Draws procedural motifs in the centred 200-unit space set up by `element()`, as ink
        // strokes at alpha 150 and width 2. "ame", "nami" and the default are stroke drawings.
        // "kumo" switches to translucent filled circles, and "tsuki" draws a moon.
        fun procedural(id: String) {
            set(ink, 150, 2f)
            when (id) {
                "ame" -> repeat(7) { value ->
                    val x = -70f + value * 23f
                    val y = -75f + (value % 2) * 20f
                    c.drawLine(x, y, x - 16f, 65f - (value % 3) * 15f, p)
                }
                "kumo" -> {
                    set(ink, 75)
                    listOf(-40f to 0f, 0f to -20f, 40f to 0f).forEach { (x, y) ->
                        c.drawCircle(x, y, 43f, p)
                    }
                }
                "nami" -> repeat(5) { row ->
                    val path = Path()
                    path.moveTo(-100f, -55f + row * 28f)
                    repeat(4) { path.rQuadTo(25f, -35f, 50f, 0f) }
                    c.drawPath(path, p)
                }
                "tsuki" -> moon(RectF(-95f, -95f, 95f, 95f), resolved.values.values.firstOrNull { it.moonPhase > 0.0 }?.moonPhase ?: 0.5)
                else -> repeat(6) { index ->
                    c.save()
                    c.rotate(index * 60f)
                    c.drawLine(0f, 0f, 0f, -85f, p)
                    c.drawLine(0f, -50f, 20f, -68f, p)
                    c.drawLine(0f, -50f, -20f, -68f, p)
                    c.restore()
                }
            }
        }

        fun texture(width: Float, height: Float) {
            // The fixed seed gives identical grain on every render. The number of strokes is
            // area/100, capped at 1200. For example, 300×200 gives 600 faint strokes at alpha 8.
            val random = Random(13)
            set(ink, 8)
            repeat((width * height / 100f).toInt().coerceAtMost(1200)) {
                val x = random.nextFloat() * width
                val y = random.nextFloat() * height
                c.drawLine(x, y, x + 1f, y + 0.2f, p)
            }
        }

        // Draws a rounded outline covering the middle 40% of the width and 50% of the height,
        // split by a vertical centre line. It also adds a tap hint to the spoken description.
        fun openMark(width: Float, height: Float) {
            set(ink, 180, 1.5f)
            val top = height * 0.25f
            val bottom = height * 0.75f
            c.drawRoundRect(RectF(width * 0.3f, top, width * 0.7f, bottom), 3f, 3f, p)
            c.drawLine(width / 2f, top, width / 2f, bottom, p)
            descriptions += "タップして内容を読む"
        }
    }
}

/*
 * Turns one render warning into at most four checked design fixes. suggest builds labelled
 * candidate designs, using edit for changes to the warned element and fit and reducePadding for
 * changes across the whole tree, then drops unchanged, invalid and duplicate ones. fixes renders
 * every candidate with the caller's size, time, panel and multiplier. It accepts a candidate only
 * if its warnings avoid the target element and fall only on elements already warned in baseline.
 * The object holds no state, so calls are independent.
 */
package net.evnobex.koyominomado.design

import android.content.Context
import java.time.Instant
import kotlin.ranges.coerceAtLeast

/**
 * デザインの監査。
 *
 * 確認画面の警告1件ごとに「次はこれを試しませんか」の修復案を出す。
 * 案は軽い順（行数・書式・文字サイズ → 行の間隔と余白 → 高さ → 窓と領域の余白）に示す。
 *
 * 案ごとに画像を実際に描画し、
 *  - 同じ警告がまだ出る（直っていない）
 *  - 元の警告になかった場所で問題になった（違反を別の場所へ移しただけ）
 * のどちらかなら案にしない。示す案は最大4件。
 */
object DesignInspection {

    /** 確認画面の1つの警告に対する修復案。 */
    fun fixes(
        context: Context,
        d: WindowDesign,
        at: Instant,
        panel: Int,
        size: HostSize,
        multiplier: Float,
        warning: RenderWarning,
        baseline: List<RenderWarning>,
    ): List<DesignFix> {
        // The lists are eager, so every candidate is rendered even when more than four would pass.
        val suggestions = suggest(d, warning)
        // 案ごとに1回だけ描画し、警告を取り出したら画像は解放する。
        val rendered = suggestions.map { (label, candidate) ->
            val window = WindowRenderer.render(
                context, candidate, size.width, size.height,
                at, panel, multiplier, 80,
            )
            val warnings = window.warnings
            // Because map renders one candidate after another and recycles it at once, at most one
            // candidate bitmap is alive in this loop.
            window.bitmap.recycle()
            label to (candidate to warnings)
        }
        // Warnings are matched by element id only, so a new kind of warning on an element already
        // warned in baseline still passes.
        val baselineIds = baseline.map { it.elementId }.toSet()
        return rendered.mapNotNull { (label, scored) ->
            val (candidate, warnings) = scored
            // For example, with baseline {A, B} and target A, candidate warnings [B] give a fix
            // with remainingWarnings 1, while [A] or [C] are dropped.
            when {
                warnings.any { it.elementId == warning.elementId } -> null   // 直っていない
                warnings.any { it.elementId !in baselineIds } -> null         // 別の場所を壊した
                else -> DesignFix(label, candidate, warnings.size)            // 採用
            }
        }
            .take(4)
    }

    /** 警告に即して試すとよい案。軽い順に並べる。 */
    private fun suggest(design: WindowDesign, warning: RenderWarning): List<Pair<String, WindowDesign>> {
        val all = design.allElements()
        val element = all.find { it.id == warning.elementId } ?: return emptyList()
        // The final filter keeps the insertion order, so take(4) in fixes keeps the lightest
        // accepted fixes. When two edits give the same encoded design, distinctBy keeps the first
        // label.
        val suggestions = mutableListOf<Pair<String, WindowDesign>>()

        // テキストは、行数・書式・折り返し・文字サイズを試す。
        if (element.kind == ElementKind.TEXT) {
            // Setting maxLines to 0 is what lifts the limit, so only positive limits get this
            // suggestion.
            if (element.maxLines > 0) {
                edit(suggestions, design, element, "行数の制限を外す") { it.copy(maxLines = 0) }
            }
            if (element.weekdayFormat == WeekdayFormat.FULL && Field.WEEKDAY in element.fields) {
                edit(suggestions, design, element, "曜日を『水曜』の形式に") {
                    it.copy(weekdayFormat = WeekdayFormat.MEDIUM)
                }
            }
            // The current date format is not checked; a candidate equal to the original design is
            // removed by the final filter.
            if (Field.DATE in element.fields) {
                edit(suggestions, design, element, "日付を『9/23』の形式に") {
                    it.copy(dateFormat = DateFormat.SLASH)
                }
            }
            if (element.keepTogether) {
                edit(suggestions, design, element, "この項目を文字で折り返す") { it.copy(keepTogether = false) }
            }
            val size = CommonDesign.style(design, element).fontSize
            // For example, 18sp gives the targets 16 and 12, and 13sp gives 12 twice, which
            // distinct reduces to one candidate; 12sp or less gets none.
            if (size > 12f) {
                // 2sp小さくした大きさ、次に12sp
                listOf((size - 2f).coerceAtLeast(12f), 12f).distinct().forEach { target ->
                    edit(suggestions, design, element, "この文字を${target.toInt()}spにする") {
                        CommonDesign.style(design, it).copy(fontSize = target)
                    }
                }
            }
        }

        // 警告の項目を含む葉の領域を調整する。
        val leaf = design.root.leaves().firstOrNull { leaf -> leaf.elements.any { it.id == element.id } }
        // The height suggestion below calls fit on the whole root, so it can change text-only
        // areas away from the warned element.
        if (leaf != null) {
            suggestions += "行の間隔と余白を少なくする" to design.copy(root = design.root.edit(leaf.id) {
                it.copy(textGap = 2f, paddingX = 0f, paddingY = 0f)
            })
            // 横並びの領域は、項目ごとの折り返しを許す。
            if (leaf.textFlow == TextFlow.ROW) {
                suggestions += "項目ごとに折り返す" to design.copy(root = design.root.edit(leaf.id) {
                    it.copy(wrapItems = true)
                })
            }
            // 文字だけが縦に並ぶ領域を内容の高さにする。
            suggestions += "文字に必要な高さを確保する" to design.copy(root = fit(design.root))
        }

        // 窓と領域の余白を少なくする。
        suggestions += "窓と領域の余白を少なくする" to design.copy(
            root = reducePadding(design.root),
            paddingX = 0f,
            paddingY = 0f,
        )

        // 元と変わらない案、検証に通らない案、重複する案は除く。
        return suggestions
            .filter { it.second != design && it.second.validate().isEmpty() }
            .distinctBy { DesignCodec.encode(it.second) }
    }

    /**
     * Appends a labelled copy of the design in which only the element with this id is transformed;
     * the call order sets the suggestion order.
     */
    private fun edit(
        suggestions: MutableList<Pair<String, WindowDesign>>,
        design: WindowDesign,
        element: DesignElement,
        label: String,
        transform: (DesignElement) -> DesignElement,
    ) {
        suggestions += label to design.editElement(element.id, transform)
    }

    /** 縦並びの領域のうち文字だけの子を、内容に合わせた高さにする。 */
    private fun fit(node: LayoutNode): LayoutNode {
        val children = node.children.map { child ->
            // 文字だけが縦に並ぶ領域は、高さを内容に合わせる。
            if (node.kind == LayoutKind.COLUMN &&
                child.leaves().all { it.elements.all { e -> e.kind == ElementKind.TEXT } }
            ) {
                // The parent's kind decides this. A child whose leaves hold no elements also
                // qualifies, because all is true on an empty list.
                fit(child).copy(heightMode = HeightMode.CONTENT)
            } else {
                fit(child)
            }
        }
        // The node passed in keeps its own height mode; only its children are tested.
        return node.copy(children = children)
    }

    /** 領域の余白と間隔を2以下にする。 */
    private fun reducePadding(node: LayoutNode): LayoutNode {
        // minOf only lowers values, so a padding of 5 becomes 2 and one of 1 stays 1; every node
        // in the subtree is visited.
        val small = 2f
        return node.copy(
            paddingX = minOf(small, node.horizontalPadding),
            paddingY = minOf(small, node.verticalPadding),
            gap = minOf(small, node.gap),
            children = node.children.map { reducePadding(it) },
        )
    }
}

/*
 * Shows the text settings for one design element. Each control reads one field of `element`, and
 * on change it builds a copy with only that field replaced. That copy goes through the local
 * `update` helper to `designElementEditorUpdate`, along with the original element, the node, the
 * design and `onChange`.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import net.evnobex.koyominomado.design.DesignElement
import net.evnobex.koyominomado.design.LayoutNode
import net.evnobex.koyominomado.design.WindowDesign

@Composable
fun DesignElementEditor(
    design: WindowDesign,
    node: LayoutNode,
    element: DesignElement,
    onChange: (WindowDesign) -> Unit,
) {
    // Every copy starts from the `element` passed into this composition, so each control changes
    // only its own field.
    fun update(updated: DesignElement) {
        designElementEditorUpdate(element, node, onChange, design, updated)
    }

    DesignerSection("文字") {
        DesignerToggle("項目の途中では改行しない", element.keepTogether) {
            update(element.copy(keepTogether = it))
        }
        DesignerToggle("縦書きにする", element.vertical) {
            update(element.copy(vertical = it))
        }
        DesignerToggle("明朝体", element.serif) {
            update(element.copy(serif = it))
        }
        DesignerToggle("太くする", element.bold) {
            update(element.copy(bold = it))
        }
        // The stored value is an index into the three labels, so only 0, 1 and 2 have a label.
        DesignerChoices(
            "上下の位置",
            listOf(0, 1, 2),
            element.verticalAlign,
            { listOf("上", "中央", "下")[it] },
        ) {
            update(element.copy(verticalAlign = it))
        }

        // 行間・字間は画面ではパーセントで示し、要素には比率で持たせる。
        DesignerSlider("行間", element.lineSpacing * 100f, 100f..190f, "%") {
            update(element.copy(lineSpacing = it / 100f))
        }
        DesignerSlider("字間", element.letterSpacing * 100f, 0f..30f, "%") {
            update(element.copy(letterSpacing = it / 100f))
        }

        // 0 は行数・列数の制限なし。
        DesignerToggle("項目ごとの行数・列数を制限する", element.maxLines > 0) {
            // Turning the limit on starts at one line or column, and turning it off stores 0.
            update(element.copy(maxLines = if (it) 1 else 0))
        }
        // The slider is shown only while a limit is set, and its range starts at 1, so it never
        // writes 0.
        if (element.maxLines > 0) {
            DesignerSlider("最大の行数・列数", element.maxLines.toFloat(), 1f..20f, "", 18) {
                // The float is rounded, so a slider value of 3.6 stores 4.
                update(element.copy(maxLines = it.roundToInt()))
            }
        }
        Text(
            "入るところまで表示します。はみ出した場合は、プレビューの警告で全文と理由を確認できます。",
            color = Muted,
            fontSize = 12.sp,
        )

        DesignerToggle("小さくして収める（最小12sp）", element.shrink) {
            update(element.copy(shrink = it))
        }
        PaletteInkChoice(design, element.foreground) {
            update(element.copy(foreground = it))
        }
    }
}

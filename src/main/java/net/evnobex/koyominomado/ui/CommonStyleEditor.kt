/*
 * Builds Compose editors for a window design's per-role text styles and a layout node's minimum
 * height. Each control copies the design or node with one field changed and hands the copy to the
 * change or modifyNode callback.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import net.evnobex.koyominomado.design.LayoutNode
import net.evnobex.koyominomado.design.TextRole
import net.evnobex.koyominomado.design.TextStyleSpec
import net.evnobex.koyominomado.design.WindowDesign

// Body of the height editor's section: only the minimum height can be set here.
@Composable
private fun ColumnScope.HeightEditorContent(node: LayoutNode, modifyNode: (LayoutNode) -> Unit) {
    // The minimum height is limited to 0 to 240 dp, and each move sends a copy of the node.
    DesignerSlider(
        label = "これより小さくしない",
        value = node.minimumHeight,
        range = 0f..240f,
        unit = "dp",
        onChange = { modifyNode(node.copy(minimumHeight = it)) },
    )
}

@Composable
fun CommonStyleEditor(d: WindowDesign, change: (WindowDesign) -> Unit) {
    TextRole.entries.forEach { role ->
        val spec = d.textStyles[role] ?: TextStyleSpec()
        // The summary truncates the size, so 17.8 shows as "17sp".
        DesignerSection("共通書式・${role.label}", "${spec.size.toInt()}sp · ${if (spec.serif) "明朝" else "ゴシック"}") {
            DesignerSlider("文字の大きさ", spec.size, 12f..48f, unit = "sp") { change(d.copy(textStyles = d.textStyles + (role to spec.copy(size = it)))) }
            DesignerToggle("明朝体", spec.serif) { change(d.copy(textStyles = d.textStyles + (role to spec.copy(serif = it)))) }
            DesignerToggle("太くする", spec.bold) { change(d.copy(textStyles = d.textStyles + (role to spec.copy(bold = it)))) }
            // Line spacing is stored as a factor but shown as a percent, so 1.5 displays as 150
            // and the slider's 100–190 maps back to 1.0–1.9.
            DesignerSlider("行間", spec.lineSpacing * 100f, 100f..190f, unit = "%") { change(d.copy(textStyles = d.textStyles + (role to spec.copy(lineSpacing = it / 100f)))) }
            ColorValueEditor("文字色", spec.foreground) { change(d.copy(textStyles = d.textStyles + (role to spec.copy(foreground = it)))) }
            // Choosing a palette ink and editing the colour above both write the same foreground
            // field.
            PaletteInkChoice(d, spec.foreground) { change(d.copy(textStyles = d.textStyles + (role to spec.copy(foreground = it)))) }
        }
    }
}

/*
 * Compose controls for editing one element of a window design: padding, background, visibility,
 * name, timing, opacity, foreground colour, corner rounding and paper style. Each control passes a
 * changed copy of the element, or a new value, to a helper together with the element, its layout
 * node, the current design and onChange, so every edit comes back as a new WindowDesign. Controls
 * are emitted into the caller's column in call order, and some appear only for certain element
 * kinds.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import net.evnobex.koyominomado.data.PaperStyle
import net.evnobex.koyominomado.design.DesignElement
import net.evnobex.koyominomado.design.ElementKind
import net.evnobex.koyominomado.design.LayoutNode
import net.evnobex.koyominomado.design.Visibility
import net.evnobex.koyominomado.design.WindowDesign

// Padding and background controls of a design element.
@Composable
fun ColumnScope.designElementAppearance(
    element: DesignElement,
    node: LayoutNode,
    onChange: (WindowDesign) -> Unit,
    design: WindowDesign,
) {
    // Both padding values go into one copy, so changing one axis keeps the current value of the
    // other.
    PaddingEditor(
        horizontal = element.horizontalPadding,
        vertical = element.verticalPadding,
        onChange = { horizontal, vertical ->
            designElementEditorUpdate(
                element,
                node,
                onChange,
                design,
                element.copy(paddingX = horizontal, paddingY = vertical),
            )
        },
    )
    // This editor and the palette choice below both write the background field, so whichever is
    // used last sets the background.
    ColorValueEditor(
        label = "背景",
        value = element.background,
        allowTransparent = true,
        allowColor = true,
        onChange = { value ->
            designElementEditorUpdate(element, node, onChange, design, element.copy(background = value))
        },
    )
    PaletteInkChoice(
        design = design,
        current = element.background,
        onChoose = { value ->
            designElementEditorUpdate(element, node, onChange, design, element.copy(background = value))
        },
    )
}

// Visibility, name, colour and shape controls of a design element.
@Composable
fun ColumnScope.designElementControls(
    element: DesignElement,
    visibilityIsFixed: Boolean,
    node: LayoutNode,
    onChange: (WindowDesign) -> Unit,
    design: WindowDesign,
) {
    // Non-text elements get the visibility toggle only when visibilityIsFixed is true. The toggle
    // shows unchecked for a quick-hidden element even if it is visible.
    if (element.kind != ElementKind.TEXT && visibilityIsFixed) {
        DesignerToggle(
            label = "表示する",
            checked = element.visible && !element.quickHidden,
            onChange = { value ->
                elementVisibilityChanged(element, node, onChange, design, value)
            },
        )
    }
    // Text elements always get the toggle, whatever visibilityIsFixed is.
    if (element.kind == ElementKind.TEXT) {
        DesignerToggle(
            label = "表示する",
            checked = element.visible && !element.quickHidden,
            onChange = { value ->
                elementVisibilityChanged(element, node, onChange, design, value)
            },
        )
    }
    // Each edit passes the whole new name to textChanged.
    OutlinedTextField(
        value = element.name,
        onValueChange = { value -> textChanged(element, node, onChange, design, value) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("要素名") },
        singleLine = true,
    )
    // The options are every Visibility entry, in declaration order.
    DesignerChoices(
        label = "見せる時間",
        options = Visibility.entries.toList(),
        selected = element.whenVisible,
        labelOf = Visibility::label,
        pick = { visibility ->
            designWhenVisibleChanged(element, node, onChange, design, visibility)
        },
    )
    // Opacity, foreground colour and corner rounding are offered only for non-text kinds.
    if (element.kind != ElementKind.TEXT) {
        // Opacity is converted to Float for the slider, which covers 0 to 100 percent.
        DesignerSlider(
            label = "不透明度",
            value = element.opacity.toFloat(),
            range = 0f..100f,
            unit = "%",
            onChange = { value ->
                designOpacityChanged(element, node, onChange, design, value)
            },
        )
        ColorValueEditor(
            label = "絵・飾りの色",
            value = element.foreground,
            onChange = { value ->
                onForegroundChanged(element, node, onChange, design, value)
            },
        )
        // Writes the same foreground field as the editor above, through the same handler.
        PaletteInkChoice(
            design = design,
            current = element.foreground,
            onChoose = { value ->
                onForegroundChanged(element, node, onChange, design, value)
            },
        )
        // Only RECT, PALETTE and COLOR elements get the corner slider, from 0 to 36 dp.
        if (element.kind in listOf(ElementKind.RECT, ElementKind.PALETTE, ElementKind.COLOR)) {
            DesignerSlider(
                label = "角の丸み",
                value = element.corners,
                range = 0f..36f,
                unit = "dp",
                onChange = { value ->
                    designCornersChanged(element, node, onChange, design, value)
                },
            )
        }
    }
    // For MOTIF elements with no paper of their own, the choice shows the design's paper as
    // selected. Picking one calls designPaperChanged.
    if (element.kind == ElementKind.MOTIF) {
        DesignerChoices(
            label = "絵の表現",
            options = PaperStyle.entries.toList(),
            selected = element.paper ?: design.paper,
            labelOf = PaperStyle::label,
            pick = { paper ->
                designPaperChanged(element, node, onChange, design, paper)
            },
        )
    }
}

// Horizontal and vertical padding; each slider hands on both values.
@Composable
private fun PaddingEditor(horizontal: Float, vertical: Float, onChange: (Float, Float) -> Unit) {
    // Each slider reports its new value with the other axis unchanged. For example, moving
    // horizontal to 12 while vertical is 8 calls onChange(12, 8). Both range from 0 to 48 dp.
    DesignerSlider("左右の余白", horizontal, 0f..48f, "dp") { onChange(it, vertical) }
    DesignerSlider("上下の余白", vertical, 0f..48f, "dp") { onChange(horizontal, it) }
}

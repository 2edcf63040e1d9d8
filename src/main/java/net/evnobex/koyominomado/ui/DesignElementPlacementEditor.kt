/*
 * Builds the editing controls for one design element inside a column: an automatic-placement
 * toggle, position and size pickers, a fit choice, crop and zoom sliders for image elements only,
 * and rotation. Each control makes a changed copy of the element and hands it to the local update,
 * which passes it on with the node, design and callback. Sliders show fractions as percentages and
 * divide by 100 when they change.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import net.evnobex.koyominomado.design.DesignElement
import net.evnobex.koyominomado.design.ElementKind
import net.evnobex.koyominomado.design.Fit
import net.evnobex.koyominomado.design.LayoutNode
import net.evnobex.koyominomado.design.RelativeBox
import net.evnobex.koyominomado.design.WindowDesign

@Composable
internal fun ColumnScope.DesignElementEditor(
    element: DesignElement,
    node: LayoutNode,
    onDesignChange: (WindowDesign) -> Unit,
    design: WindowDesign,
) {
    // Every control below sends its edited copy through here, so the routing to the design stays
    // in one place.
    fun update(updated: DesignElement) =
        designElementEditorUpdate(element, node, onDesignChange, design, updated)

    DesignerToggle("配置をおまかせにする", element.autoPosition) {
        update(element.copy(autoPosition = it))
    }
    // Moving or resizing the box by hand turns automatic placement off.
    AnchorPicker(element.box) { update(element.copy(box = it, autoPosition = false)) }

    DesignerChoices(
        "大きさ",
        listOf(0.35f, 0.65f, 0.9f),
        element.box.width,
        { value ->
            when (value) {
                0.35f -> "小"
                0.65f -> "中"
                else -> "大"
            }
        },
    ) { width ->
        val edge = (1f - width) / 2f
        // Centres a square box: a width of 0.65 gives an edge of (1 - 0.65) / 2 = 0.175, so x and
        // y are both 0.175 and the height also becomes 0.65.
        update(element.copy(box = RelativeBox(edge, edge, width, width), autoPosition = false))
    }

    BoxEditor(element.box) { update(element.copy(box = it, autoPosition = false)) }

    DesignerChoices(
        "収め方",
        Fit.entries.toList(),
        element.fit,
        { it.label },
    ) { update(element.copy(fit = it)) }

    if (element.kind == ElementKind.IMAGE) {
        // Zoom is stored as a factor, so the 100–400% slider gives values from 1 to 4.
        DesignerSlider("画像の拡大", element.imageZoom * 100f, 100f..400f, "%") {
            update(element.copy(imageZoom = it / 100f))
        }
        DesignerSlider("切り取りの横位置", element.cropX * 100f, 0f..100f, "%") {
            update(element.copy(cropX = it / 100f))
        }
        DesignerSlider("切り取りの縦位置", element.cropY * 100f, 0f..100f, "%") {
            update(element.copy(cropY = it / 100f))
        }
    }

    DesignerSlider("回転", element.rotation, -180f..180f, "°") {
        update(element.copy(rotation = it))
    }
}

/**
 * Puts the box at the left, centre or right and the top, middle or bottom of its region, keeping
 * its size. A box between those places shows no choice as selected.
 */
@Composable
private fun AnchorPicker(box: RelativeBox, change: (RelativeBox) -> Unit) {
    val anchors = listOf(0f, 0.5f, 1f)
    // The anchor is the box's offset as a share of its free room: width 0.4 with x 0.3 gives 0.3 /
    // 0.6 = 0.5, the centre. A full-width box has no room and reports 0 to avoid dividing by zero.
    DesignerChoices(
        "左右の位置",
        anchors,
        if (box.width < 1f) box.x / (1f - box.width) else 0f,
        { listOf("左", "中央", "右")[anchors.indexOf(it)] },
    ) { change(box.copy(x = (1f - box.width) * it)) }
    DesignerChoices(
        "上下の位置",
        anchors,
        if (box.height < 1f) box.y / (1f - box.height) else 0f,
        { listOf("上", "中央", "下")[anchors.indexOf(it)] },
    ) { change(box.copy(y = (1f - box.height) * it)) }
}

// The box's place and size, in percent of its region.
@Composable
private fun BoxEditor(box: RelativeBox, change: (RelativeBox) -> Unit) {
    DesignerSlider("左からの位置", box.x * 100f, 0f..100f, "%") { change(box.copy(x = it / 100f)) }
    DesignerSlider("上からの位置", box.y * 100f, 0f..100f, "%") { change(box.copy(y = it / 100f)) }
    // Width and height sliders start at 5%, so a box can't be shrunk to nothing from here.
    DesignerSlider("幅", box.width * 100f, 5f..100f, "%") { change(box.copy(width = it / 100f)) }
    DesignerSlider("高さ", box.height * 100f, 5f..100f, "%") { change(box.copy(height = it / 100f)) }
}

/*
 * Renders chips for a row's text elements and an editor for a layout node's height settings. Each
 * chip writes its unmoved root bounds into the shared bounds map, and a drag reads that map when
 * it ends to find which other chip the dragged center landed on, then reports the pair through
 * onMove. HeightEditor never mutates the node; each control passes a modified copy to change.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import net.evnobex.koyominomado.design.DesignContentResolver
import net.evnobex.koyominomado.design.DesignElement
import net.evnobex.koyominomado.design.HeightMode
import net.evnobex.koyominomado.design.LayoutNode
import net.evnobex.koyominomado.design.ResolvedDesign

// Chips for the text elements of a row; each chip can be selected or long-pressed and dragged onto another chip.
@OptIn(ExperimentalLayoutApi::class)
@Composable internal fun FlowRowScope.TextRowChips(
    elements: List<DesignElement>,
    selectedId: String?,
    bounds: MutableMap<String, Rect>,
    onMove: State<(String, String) -> Unit>,
    onSelect: (String) -> Unit,
    design: ResolvedDesign,
) {
    elements.forEach { element ->
        key(element.id) {
            // Kept under key(element.id), so a chip's offset follows its element when the list
            // reorders; Offset.Zero also means "not dragging".
            var dragOffset by remember { mutableStateOf(Offset.Zero) }
            FilterChip(
                selected = selectedId == element.id,
                onClick = { onSelect(element.id) },
                label = {
                    val text = DesignContentResolver.fields(element, design).joinToString("") { it.second }.take(26)
                    Text(text.ifBlank { element.name }, fontSize = 12.sp)
                },
                modifier = Modifier
                    .onGloballyPositioned { bounds[element.id] = it.boundsInRoot() }
                    // The chip being dragged is drawn above its neighbours.
                    .zIndex(if (dragOffset == Offset.Zero) 0f else 1f)
                    .graphicsLayer {
                        // The translation is drawn only, and onGloballyPositioned sits before this
                        // layer, so the recorded bounds stay at the chip's resting place.
                        translationX = dragOffset.x
                        translationY = dragOffset.y
                    }
                    .pointerInput(element.id, elements.map { it.id }) {
                        // The gesture restarts when the element's id or the list of ids changes,
                        // so onDragEnd searches the current elements.
                        detectDragGesturesAfterLongPress(
                            onDrag = { change, amount ->
                                change.consume()
                                dragOffset += amount
                            },
                            onDragEnd = {
                                val start = bounds[element.id]
                                if (start != null) {
                                    // The resting center plus the drag gives the drop point, e.g.
                                    // bounds (100,40)-(180,80) have center (140,60), and dragging
                                    // by (0,50) drops at (140,110).
                                    val center = start.center + dragOffset
                                    // The first other chip in list order whose bounds contain the
                                    // point wins, and chips with no recorded bounds are skipped.
                                    val target = elements.firstOrNull { it.id != element.id && bounds[it.id]?.contains(center) == true }
                                    // Read through State at drag end, so the latest callback runs
                                    // even though the callback is not a key of pointerInput.
                                    if (target != null) onMove.value(element.id, target.id)
                                }
                                dragOffset = Offset.Zero
                            },
                            onDragCancel = { dragOffset = Offset.Zero },
                        )
                    },
            )
        }
    }
}

@Composable fun HeightEditor(node: LayoutNode, change: (LayoutNode) -> Unit) {
    SelectionChips("領域の高さ", HeightMode.entries.toList(), node.heightMode, { it.label }) { change(node.copy(heightMode = it)) }
    when (node.heightMode) {
        // Only the value of the active mode is shown, and the other mode's value is kept unchanged
        // in the node.
        HeightMode.FIXED -> DesignerSlider("高さ", node.fixedHeight, 12f..400f, "dp") { change(node.copy(fixedHeight = it)) }
        HeightMode.WEIGHT -> DesignerSlider("残りの高さの比率", node.weight, 1f..9f) { change(node.copy(weight = it)) }
        HeightMode.CONTENT -> Text("文字と上下の余白を確保し、残りを絵へ渡します。入りきらない時は警告します。", color = Muted, fontSize = 12.sp)
    }
    // The summary truncates the height, so 12.9 shows as "12 dp".
    DesignerSection("最小の高さ", "${node.minimumHeight.toInt()} dp") {
        DesignerSlider("最小の高さ", node.minimumHeight, 0f..180f, "dp") { change(node.copy(minimumHeight = it)) }
    }
}

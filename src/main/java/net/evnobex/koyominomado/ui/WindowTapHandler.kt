/*
 * Maps a tap on the rendered window to a node and element selection. The tap point is scaled into
 * host coordinates and matched against the rendered regions, and the chosen ids are reported
 * through select.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import net.evnobex.koyominomado.design.HostSize
import net.evnobex.koyominomado.design.RenderedWindow

internal class WindowTapHandler(
    private val dimensions: HostSize,
    private val frame: RenderedWindow,
    private val nodeId: String?,
    private val select: (String, String) -> Unit,
) {
    suspend operator fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { offset -> selectAt(offset) })
    }

    private fun PointerInputScope.selectAt(offset: Offset) {
        // Worked example: a tap at 100 px on a 500 px-wide view of a 1000-unit host gives x = 200.
        val x = offset.x / size.width * dimensions.width
        val y = offset.y / size.height * dimensions.height
        val hits = frame.regions.filter { it.outer.contains(x, y) }
        // Prefer the topmost hit region that is not the currently selected node.
        val bounds = hits.lastOrNull { it.node.id != nodeId } ?: hits.lastOrNull() ?: return
        // The last visible element whose relative box contains the point wins, and elements marked
        // quickHidden are skipped.
        val element =
            bounds.node.elements.lastOrNull { element ->
                element.visible &&
                    !element.quickHidden &&
                    bounds.content.relative(element.box).contains(x, y)
            }
        // If no element matches, an empty element id is passed, so only the node is selected.
        select(bounds.node.id, element?.id ?: "")
    }
}

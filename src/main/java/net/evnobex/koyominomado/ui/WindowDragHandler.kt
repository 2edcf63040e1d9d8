/*
 * Lets the user drag a non-text design element and commits the move when the drag ends. Pixel
 * deltas accumulate in the shared dragDelegate state during the drag. On drag end the total is
 * converted into region-relative box coordinates and handed to move. Start, end and cancel all
 * reset the offset to zero.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import net.evnobex.koyominomado.design.DesignElement
import net.evnobex.koyominomado.design.ElementKind
import net.evnobex.koyominomado.design.HostSize
import net.evnobex.koyominomado.design.RegionBounds
import net.evnobex.koyominomado.design.RelativeBox

internal class WindowDragHandler(
    private val element: DesignElement?,
    private val dragDelegate: MutableState<Offset>,
    private val elementRegion: RegionBounds,
    private val move: (String, RelativeBox) -> Unit,
    private val dimensions: HostSize,
) {
    suspend operator fun PointerInputScope.invoke() {
        // When the element is missing or is text, no drag detector is installed at all.
        if (element == null || element.kind == ElementKind.TEXT) return
        detectDragGestures(
            onDragStart = { dragDelegate.value = Offset.Zero },
            onDragEnd = {
                if (
                    element != null &&
                    element.kind != ElementKind.TEXT &&
                    elementRegion.content.width > 0f &&
                    elementRegion.content.height > 0f
                ) {
                    // Convert the pixel drag into the region's relative coordinates.
                    val drag = dragDelegate.value
                    // Worked example: a 50 px drag on a 500 px-wide view of a 1000-unit host is
                    // 100 host units. In a region 400 units wide, that adds 0.25 to box.x.
                    move(
                        element.id,
                        element.box.copy(
                            x = element.box.x + drag.x / size.width * dimensions.width / elementRegion.content.width,
                            y = element.box.y + drag.y / size.height * dimensions.height / elementRegion.content.height,
                        ),
                    )
                }
                dragDelegate.value = Offset.Zero
            },
            onDragCancel = { dragDelegate.value = Offset.Zero },
            onDrag = { change, dragAmount ->
                if (element != null && element.kind != ElementKind.TEXT) {
                    // Consuming the change stops other pointer handlers from also acting on this
                    // drag.
                    change.consume()
                    dragDelegate.value += dragAmount
                }
            },
        )
    }
}

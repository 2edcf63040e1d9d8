/*
 * Renders one saved window design as a grid cell from an index into items. It gathers that
 * design's bindings, the set of panels they occupy and the first free panel, then passes them to
 * SavedWindowsRecentContent inside a bordered Surface. Naming and deleting flags live in saveable
 * state, are handed down to the content, and show the rename or delete dialog while set.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import java.time.Instant

import net.evnobex.koyominomado.design.HostSize
import net.evnobex.koyominomado.design.WindowBinding
import net.evnobex.koyominomado.design.WindowDesign

class SavedWindowsItemContent(
    private val items: List<WindowDesign>,
    private val bindings: List<WindowBinding>,
    private val recentlySavedId: String?,
    private val rename: (WindowDesign, String) -> Unit,
    private val delete: (WindowDesign) -> Unit,
    private val now: Instant,
    private val hostSizes: Map<Int, HostSize>,
    private val open: (WindowDesign) -> Unit,
    private val place: (WindowDesign, Int) -> Unit,
    private val copy: (WindowDesign) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val window = items[index]
        // Keyed by window.id, so the flag starts false again when a different design lands in this
        // slot, yet survives recreation for the same design.
        val isNaming = rememberSaveable(window.id) { mutableStateOf(false) }
        val isDeleting = rememberSaveable(window.id) { mutableStateOf(false) }
        val placements = bindings.filter { it.designId == window.id }
        // Example: bindings on panels 0 and 2 of a design with panelCount 3 give placed {0, 2} and
        // freePanel 1; with every panel bound, freePanel is null.
        val placed = placements.map { it.panel }.toSet()
        // First panel of the design that has no binding yet
        val freePanel = (0 until window.panelCount).firstOrNull { it !in placed }
        Surface(
            shape = RoundedCornerShape(18.dp),
            color = Paper,
            border = BorderStroke(1.dp, if (window.id == recentlySavedId) Moss else Line),
            modifier = Modifier.fillMaxWidth(),
        ) {
            SavedWindowsRecentContent(
                design = window,
                recentlySavedId = recentlySavedId,
                now = now,
                placements = placements,
                occupied = placed,
                hostSizes = hostSizes,
                onOpen = open,
                onPlace = place,
                next = freePanel,
                onCopy = copy,
                naming = isNaming,
                deleting = isDeleting,
            )
        }
        if (isNaming.value) {
            // save forwards the entered name to the rename callback; only dismiss resets isNaming,
            // which closes the dialog.
            RenameWindowDialog(
                window,
                save = { rename(window, it) },
                dismiss = { isNaming.value = false },
            )
        }
        if (isDeleting.value) {
            // As with renaming, removal goes through the delete callback and only dismiss clears
            // isDeleting.
            DeleteWindowDialog(
                window,
                delete = { delete(window) },
                dismiss = { isDeleting.value = false },
            )
        }
    }
}

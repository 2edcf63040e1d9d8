/*
 * Renders one grid cell. The item at the index is taken as a window id and shown in a full-width
 * SoftPanel, whose column content comes from an UnconfiguredWindowPanel built from the map and the
 * configure callback.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import net.evnobex.koyominomado.design.FrameProfile

/** グリッドの各項目: 未設定の窓 ID ごとにパネルを表示する。 */
class UnconfiguredWindowItem(
    private val items: List<*>,
    private val unconfigured: Map<Int, FrameProfile>,
    private val configure: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The cast throws if the list holds anything other than an Int at this index.
        val id = items[index] as Int
        SoftPanel(Modifier.fillMaxWidth(), { UnconfiguredWindowPanel(unconfigured, id,
            configure)(this) })
    }
}

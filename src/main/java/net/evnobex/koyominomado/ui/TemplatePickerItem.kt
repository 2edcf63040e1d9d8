/*
 * Renders one template family as a card in a lazy grid. For a given grid position, it picks the
 * family's first design that satisfies the locked frame, panel, column and row constraints and the
 * text filter. It then hands that design to TemplateCard with a remembered callback that passes
 * the pick to choose.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.time.Instant
import net.evnobex.koyominomado.design.FrameProfile
import net.evnobex.koyominomado.design.HostSize
import net.evnobex.koyominomado.design.TemplateFamily
import net.evnobex.koyominomado.design.WindowDesign

class TemplatePickerItem(
    private val items: List<TemplateFamily>,
    private val designs: Map<Int, WindowDesign>,
    private val now: Instant,
    private val actualSize: HostSize,
    private val lockedFrame: FrameProfile?,
    private val lockedPanels: Int?,
    private val lockedColumns: Int?,
    private val lockedRows: Int?,
    private val filter: MutableState<String>,
    private val use: (WindowDesign) -> Unit,
    private val previous: WindowDesign,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val template = items[index]
        // ファミリー内で絞り込み条件に合う最初の意匠の番号を引く。
        val fixedIndex = template.indices.first { index ->
            matches(
                lockedFrame,
                lockedPanels,
                lockedColumns,
                lockedRows,
                filter,
                designs.getValue(index),
            )
        }
        val design = designs.getValue(fixedIndex)
        // 選択時のコールバックは条件と選ばれた意匠ごとに覚えておく。
        val onUse = remember(lockedFrame, lockedPanels, lockedColumns, lockedRows, filter, use, previous, design) {
            { choose(use, previous, lockedFrame, lockedPanels, lockedColumns, lockedRows, filter, design) }
        }
        // The card shows the family's name and purpose but the chosen design's preview, so it
        // previews the matching design rather than the family's first.
        TemplateCard(
            template.name,
            design,
            now,
            template.purpose,
            actualSize,
            onUse,
        )
    }
}

/*
 * Renders the card body for one saved design. It shows, in order, an optional just-saved notice, a
 * preview, the title, a size and placement summary, the save time, and two rows of action buttons.
 * The occupied set of panel indices decides the summary text, the list of placed panels, the
 * closing hint and, through SavedWindowsActions, the delete button's state. The naming and
 * deleting flags are passed through unchanged to that action row.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import net.evnobex.koyominomado.design.DesignStatus
import net.evnobex.koyominomado.design.HostSize
import net.evnobex.koyominomado.design.WindowBinding
import net.evnobex.koyominomado.design.WindowDesign

@Composable
fun SavedWindowsRecentContent(
    design: WindowDesign,
    recentlySavedId: String?,
    occupied: Set<Int>,
    next: Int?,
    placements: List<WindowBinding>,
    hostSizes: Map<Int, HostSize>,
    onOpen: (WindowDesign) -> Unit,
    onPlace: (WindowDesign, Int) -> Unit,
    onCopy: (WindowDesign) -> Unit,
    naming: MutableState<Boolean>,
    deleting: MutableState<Boolean>,
    now: Instant,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // 直近で保存した一点だけに添える報告。
        if (design.id == recentlySavedId) {
            Text(
                "「${design.title}」を別の窓として保存しました。",
                color = Moss,
                fontSize = 14.sp,
            )
        }
        // Only bindings whose widget id has a measured host size enter the map, keyed by panel.
        // For example, two placements where only widget 5 has a size yield one entry. If two
        // bindings share a panel, toMap keeps the later one.
        ExampleArtwork(
            design = design,
            modifier = Modifier
                .fillMaxWidth()
                .height(190.dp),
            name = design.title,
            at = now,
            // 現にホームへ貼ってある面だけ、実測の大きさを渡す。
            panelSizes = placements.mapNotNull { widget ->
                hostSizes[widget.widgetId]?.let { widget.panel to it }
            }.toMap(),
        )
        Text(
            design.title,
            fontFamily = FontFamily.Serif,
            fontSize = 18.sp,
        )
        // For example, a three-panel design with occupied {0, 2} reads "2 / 3". An empty set shows
        // the unplaced label instead.
        Text(
            "${design.frame.sizeLabel} · ${design.panelCount}枚\n" +
                if (occupied.isEmpty()) {
                    "保存済み・未配置"
                } else {
                    "ホームに ${occupied.size} / ${design.panelCount} 枚を配置済み"
                },
            color = Moss,
            fontSize = 12.sp,
        )
        Text(
            DesignStatus.time(design),
            color = Muted,
            fontSize = 12.sp,
        )
        if (design.panelCount > 1 && occupied.isNotEmpty()) {
            // Indices are zero-based, so each is shown plus one after sorting: occupied {2, 0}
            // becomes 1・3.
            Text(
                "配置済み：${occupied.sorted().joinToString("・", transform = { "${it + 1}" })}",
                color = Muted,
                fontSize = 12.sp,
            )
        }
        // WindowActions returns something callable with the row scope, and it is applied here to
        // this FlowRow so its buttons land inside it.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) { WindowActions(onOpen, design, onPlace, next)(this) }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SavedWindowsActions(design, occupied, naming, deleting, onCopy)
        }
        if (occupied.isNotEmpty()) {
            // 配置中は削除できない理由を添える。
            Text(
                "ホームから外すと削除できます。",
                color = Muted,
                fontSize = 12.sp,
            )
        }
    }
}

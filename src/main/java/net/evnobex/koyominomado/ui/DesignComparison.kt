/*
 * Shows a dialog where the user switches one preview between a saved design and the design being
 * edited. Both are drawn at the edited design's frame and at one fixed moment, so only the content
 * and placement differ. A two-option chooser picks which design feeds the preview. Captions give
 * the comparison time in the Japan zone and the host size used, and add notes when the frames or
 * the panel counts differ.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.format.DateTimeFormatter
import net.evnobex.koyominomado.data.japanZone
import net.evnobex.koyominomado.design.HostSize
import net.evnobex.koyominomado.design.WindowDesign

@Composable
fun DesignComparison(
    before: WindowDesign,
    after: WindowDesign,
    now: Instant,
    panel: Int,
    size: HostSize?,
    beforeLabel: String = "保存済み",
    afterLabel: String = "編集中",
    close: () -> Unit,
) {
    // The comparison time is fixed when the dialog first opens and survives recreation.
    val frozenNow = Instant.ofEpochSecond(rememberSaveable { now.epochSecond })
    // Starts on the edited design (false), and rememberSaveable keeps the choice across
    // recreation.
    var showingSaved by rememberSaveable { mutableStateOf(false) }
    // When no host size is given, the edited frame's width and height are used, so the preview and
    // the caption share one size.
    val displaySize = size ?: HostSize(after.frame.width, after.frame.height)
    // The preview always gets the edited frame through copy. The panel index is clamped to the
    // shown design's range 0 to panelCount minus 1, so panel 3 with two panels shows index 1.
    DesignerDialog(
        title = "保存済みと比較",
        close = close,
        content = {
            DesignerChoices(
                label = "",
                options = listOf(true, false),
                selected = showingSaved,
                labelOf = { if (it) beforeLabel else afterLabel },
                pick = { showingSaved = it },
            )
            val displayed = if (showingSaved) before else after
            WindowDesignPreview(
                design = displayed.copy(frame = after.frame),
                now = frozenNow,
                panel = panel.coerceIn(0, displayed.panelCount - 1),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(250.dp),
                sizeSpec = displaySize,
            )
            Text(
                "${DateTimeFormatter.ofPattern("M月d日 HH:mm").withZone(japanZone).format(frozenNow)} · ${displaySize.label}で比較",
                color = Muted,
                fontSize = 12.sp,
            )
            if (before.frame != after.frame) {
                // Appears only when the frames differ, because the saved design is then drawn at
                // the edited frame rather than its own.
                Text(
                    "選んだお手本のサイズ（${after.frame.sizeLabel}）に揃えて、配置を見比べています。",
                    color = Muted,
                    fontSize = 12.sp,
                )
            }
            if (before.panelCount != after.panelCount) {
                // Panel numbers are capped per design and shown one-based: panel 2 against a
                // one-panel saved design and a three-panel edit reads 1枚目 and 3枚目.
                Text(
                    "比較する窓：変更前 ${panel.coerceAtMost(before.panelCount - 1) + 1}枚目／変更後 ${panel.coerceAtMost(after.panelCount - 1) + 1}枚目",
                    color = Muted,
                    fontSize = 12.sp,
                )
            }
            PreviewTimeStatus(displayed)
            Text(
                "表示の切り替えだけでは、下書きやホームの内容は変わりません。",
                color = Muted,
                fontSize = 13.sp,
            )
        },
    )
}

/*
 * Renders the saved-windows screen as a lazy grid: a heading, then one card per saved design, then
 * one card per unconfigured slot, along with the rename and delete dialogs and the label for the
 * place button. The caller owns the data and every action, and these functions only lay out items
 * and pass the callbacks through. After a save, the grid scrolls once to the design whose id
 * matches recentlySavedId. Both dialogs run their action inside runCatching and close only when it
 * succeeds; otherwise they show the exception message.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import net.evnobex.koyominomado.design.FrameProfile
import net.evnobex.koyominomado.design.HostSize
import net.evnobex.koyominomado.design.WindowBinding
import net.evnobex.koyominomado.design.WindowDesign

@Composable
fun SavedWindows(designs: List<WindowDesign>, bindings: List<WindowBinding>, now: Instant, state: LazyGridState, open: (WindowDesign) -> Unit, place: (WindowDesign, Int) -> Unit, create: () -> Unit, rename: (WindowDesign, String) -> Unit, delete: (WindowDesign) -> Unit, copy: (WindowDesign) -> Unit, hostSizes: Map<Int, HostSize> = emptyMap(), unconfigured: Map<Int, FrameProfile> = emptyMap(), configure: (Int) -> Unit = {}, recentlySavedId: String = "") {
    val fontScale = LocalConfiguration.current.fontScale
    // Above 1.3x font scale the grid drops to a single reading-width column, whatever the
    // navigation layout.
    val largeFont = fontScale > 1.3f
    // Saveable so the scroll to a just-saved design happens once and is not repeated after
    // recomposition or a configuration change.
    var focusedNewId by rememberSaveable { mutableStateOf("") }
    val wallIds = designs.map { it.id }
    // Also keyed on the id list, so the scroll is retried when the matching design shows up in the
    // list after recentlySavedId was set.
    LaunchedEffect(recentlySavedId, wallIds) {
        val index = designs.indexOfFirst { it.id == recentlySavedId }
        if (index >= 0 && focusedNewId != recentlySavedId) {
            // +1 skips the heading item
            state.scrollToItem(index + 1)
            focusedNewId = recentlySavedId
        }
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val sideNavigation = LocalAppWindowLayout.current.sideNavigation
        // Fits as many 260dp slots as the width allows after 36dp of padding, adding back one 20dp
        // gap because n columns need only n-1 gaps, capped at three. For example, 840dp gives
        // (840-16)/260 = 3.17, so 3 columns, and 600dp gives 2.
        val columns = if (!largeFont && sideNavigation) (((maxWidth - 36.dp + 20.dp) / 260.dp).toInt().coerceIn(1, 3)) else 1
        // With side navigation the grid is only as wide as its cards, gaps and padding need, never
        // wider than the space, and it is centered. Otherwise it fills the width.
        val grid = Modifier.width(if (largeFont) minOf(maxWidth, AppContentWidth.reading) else if (sideNavigation) minOf(maxWidth, AppContentWidth.card * columns + 20.dp * (columns - 1) + 36.dp) else maxWidth).fillMaxHeight().align(Alignment.TopCenter)
        LazyVerticalGrid(GridCells.Fixed(columns), grid, state, PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(20.dp), horizontalArrangement = Arrangement.spacedBy(20.dp)) {
            item(key = "heading", span = { GridItemSpan(maxLineSpan) }) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    Text("自分の窓", fontFamily = FontFamily.Serif, fontSize = 24.sp)
                    Text("保存した窓と、ホームに置いた窓を管理できます。", color = Muted, fontSize = 13.sp)
                    OutlinedButton(create) { ComposableSingletonsSavedWindows.createWindowLabel(this) }
                }
            }
            // The placeholder appears only when there are neither designs nor unconfigured slots.
            if (designs.isEmpty() && unconfigured.isEmpty()) item(key = "empty", span = { GridItemSpan(maxLineSpan) }) { ComposableSingletonsSavedWindows.noSavedWindowsItem(this) }
            // Design items come directly after the heading, which the index + 1 scroll offset
            // above relies on.
            items(wallIds.size, key = { wallIds[it] }) { index -> SavedWindowsItemContent(designs, bindings, recentlySavedId, rename, delete, now, hostSizes, open, place, copy)(this, index) }
            val unconfiguredIds = unconfigured.keys.toList()
            // The prefix keeps these keys from colliding with design ids in the same grid.
            items(unconfiguredIds.size, key = { "unconfigured:${unconfiguredIds[it]}" }) { index -> UnconfiguredWindowItem(unconfiguredIds, unconfigured, configure)(this, index) }
        }
    }
}

/**
 * With no next number, the label offers one more panel for single-panel designs or another set for
 * multi-panel ones. With a number, multi-panel designs show next + 1 (next 1 gives 2枚目), and
 * single panels get the plain place-on-home label.
 */
fun windowPlaceLabel(design: WindowDesign, next: Int?): String = when { next == null && design.panelCount == 1 -> "もう1枚置く"; next == null -> "もう一組置く"; design.panelCount > 1 -> "${next + 1}枚目を置く"; else -> "ホームに置く" }

@Composable
fun RenameWindowDialog(design: WindowDesign, save: (String) -> Unit, dismiss: () -> Unit) {
    // Keyed on the design id, so opening the dialog for another design starts from that design's
    // name.
    var value by rememberSaveable(design.id) { mutableStateOf(design.name) }
    var error by remember { mutableStateOf("") }
    // Input stays on one line by turning newlines into spaces, and it is capped at 40 characters.
    // The dialog closes only if save returns without throwing; otherwise the exception message, or
    // a fallback, is shown.
    AlertDialog(dismiss, confirmButton = { TextButton(onClick = { runCatching { save(value) }.onSuccess { dismiss() }.onFailure { error = it.message ?: "名前を保存できませんでした。" } }) { Text("保存") } }, dismissButton = { TextButton(dismiss) { Text("キャンセル") } }, title = { Text("名前を変更") }, text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { OutlinedTextField(value, { value = it.replace('\n', ' ').take(40) }, label = { Text("名前") }, singleLine = true, supportingText = { Text(if (design.panelCount > 1) "この組の窓は、すべて同じ名前になります。" else "一覧や解説に表示する名前です。") }); if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error) } })
}

@Composable
internal fun DeleteWindowDialog(design: WindowDesign, delete: () -> Unit, dismiss: () -> Unit) {
    var error by remember { mutableStateOf("") }
    // Same contract as the rename dialog: it dismisses only after delete succeeds and otherwise
    // shows the error.
    AlertDialog(dismiss, confirmButton = { TextButton(onClick = { runCatching { delete() }.onSuccess { dismiss() }.onFailure { error = it.message ?: "削除できませんでした。" } }) { Text("削除") } }, dismissButton = { TextButton(dismiss) { Text("キャンセル") } }, title = { Text("窓を削除") }, text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { Text("「${design.title}」と、この窓の下書きを削除します。") ; if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error) } })
}

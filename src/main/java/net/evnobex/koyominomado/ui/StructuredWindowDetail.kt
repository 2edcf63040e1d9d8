/*
 * Shows the detail screen for one home-screen window, identified by widget id. It looks up the
 * window's design and binding, then builds a reading of what the window shows at a saved moment,
 * off the main thread. The screen then lists that reading's explanations and other displayed
 * items, with buttons to edit or copy the design. The selected event id, calendar year and colour
 * id are saveable states handed to each ExplainedItem row. Setting one of them opens the matching
 * dialog drawn after the column.
 */
package net.evnobex.koyominomado.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.evnobex.koyominomado.data.CalendarArticles
import net.evnobex.koyominomado.data.japanZone
import net.evnobex.koyominomado.data.JapaneseColors
import net.evnobex.koyominomado.design.CommonDesign
import net.evnobex.koyominomado.design.DesignContentResolver
import net.evnobex.koyominomado.design.DesignDetails
import net.evnobex.koyominomado.design.DesignStatus
import net.evnobex.koyominomado.design.HostSize
import net.evnobex.koyominomado.design.WindowDesign
import net.evnobex.koyominomado.design.WindowRenderer
import net.evnobex.koyominomado.design.WindowRepository

/** 藍色 (JapaneseColors c82), the colour of the "make a similar window" link. */
private val Indigo = Color(0xFF165E83)

/**
 * Resolves the design content and renders the window with the same moment, panel and size, so the
 * explanations line up with the rendered reading elements. Both calls run on Dispatchers.Default.
 * Resolve takes width and height after the panel, while render takes them before the moment.
 */
internal suspend fun loadWidgetReading(
    context: Context,
    design: WindowDesign,
    at: Instant,
    panel: Int,
    dimensions: HostSize,
): WidgetReading = withContext(Dispatchers.Default) {
    val resolved = DesignContentResolver.resolve(design, at, panel, dimensions.width, dimensions.height)
    val generated = WindowRenderer.render(context, design, dimensions.width, dimensions.height, at, panel)
    // Only the reading elements of the render are used, so the try keeps the bitmap alive just
    // while the explanations and supplemental list are built.
    try {
        val explanations = DesignDetails.explanations(resolved, generated.readingElements)
        WidgetReading(
            resolved = resolved,
            explanations = explanations,
            displayed = DesignDetails.supplemental(resolved, generated.readingElements, explanations),
        )
    } finally {
        // Runs whether or not building the reading throws. If render itself throws, there is no
        // bitmap to recycle.
        generated.bitmap.recycle()
    }
}

/**
 * loadReading defaults to loadWidgetReading, and any function with the same signature can be
 * passed in its place.
 */
@Composable
internal fun StructuredWindowDetail(
    widgetId: Int,
    now: Instant,
    back: () -> Unit,
    edit: (Int) -> Unit,
    clone: (WindowDesign) -> Unit,
    loadReading: suspend (
        Context,
        WindowDesign,
        Instant,
        Int,
        HostSize,
    ) -> WidgetReading = ::loadWidgetReading,
) {
    val context = LocalContext.current
    val repository = remember { WindowRepository(context) }
    // Read again on every recomposition. A null design means the window was removed from the home
    // screen.
    val design = repository.forWidget(widgetId)
    val binding = repository.binding(widgetId)
    // The reading moment is saved as text so it survives configuration changes.
    val savedReadingTime = rememberSaveable(widgetId) { now.toString() }
    // Keyed on widgetId, so a later change to now keeps the same moment for the same widget, while
    // a different widget starts from the current now.
    val readingTime = remember(savedReadingTime) { Instant.parse(savedReadingTime) }
    // Null means no calendar dialog is open. ExplainedItem rows set it to open one.
    val selectedEventState = rememberSaveable(widgetId) { mutableStateOf<String?>(null) }
    var selectedEventId by selectedEventState
    val calendarYearState = rememberSaveable(widgetId) {
        // The calendar year starts as the reading moment's year in japanZone, not the device zone;
        // it is saved per widget, so a year shown in a dialog survives recreation.
        mutableIntStateOf(readingTime.atZone(japanZone).year)
    }
    val calendarYear by calendarYearState
    // Null means no colour dialog is open, in the same way as the selected event.
    val colorIdState = rememberSaveable(widgetId) { mutableStateOf<String?>(null) }
    var colorId by colorIdState
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = back) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "一覧へ戻る")
            }
            // A blank binding name falls back to the design title, or to an empty string when
            // there is no design. Without a binding, "こよみの窓" is shown.
            Text(binding?.name?.ifBlank { design?.title.orEmpty() } ?: "こよみの窓", fontSize = 15.sp)
        }
        if (design == null) {
            Text("この窓はホームから削除されました。", modifier = Modifier.padding(24.dp))
            // Column is inline, so this returns from the whole composable and also skips the
            // dialogs below.
            return
        }
        val selectedPanel = binding?.panel ?: 0
        // Uses the first reported host size, falling back to the design's frame size.
        val size = repository.hostSizes(widgetId).firstOrNull() ?: HostSize(design.frame.width, design.frame.height)
        // Read only as a produceState key, so changing the font scale reloads the reading.
        val fontScale = LocalConfiguration.current.fontScale
        var readingError by remember { mutableStateOf("") }
        // Any change in these keys cancels the running load and starts a new one.
        val reading by produceState<WidgetReading?>(
            initialValue = null,
            design,
            readingTime,
            selectedPanel,
            size,
            fontScale,
        ) {
            // Clears the old reading and error first, so the loading text shows while the new
            // reading is built.
            value = null
            readingError = ""
            value = try {
                loadReading(context, design, readingTime, selectedPanel, size)
            } catch (failure: CancellationException) {
                throw failure
            } catch (_: Exception) {
                readingError = "解説を読み込めませんでした。画面を開き直してください。"
                null
            }
        }
        // Copied into a local so it can be smart-cast past the null check below.
        val currentReading = reading
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(22.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            item(key = "heading") {
                Text("この窓の解説", fontFamily = FontFamily.Serif, fontSize = 24.sp)
                Text(DesignStatus.time(design), color = Muted, fontSize = 12.sp)
            }
            if (currentReading == null) {
                // A blank error means the load is still running.
                item { Text(readingError.ifBlank { "解説を読み込んでいます…" }, color = Muted, fontSize = 14.sp) }
            } else {
                // The prefix keeps these keys apart from fixed keys such as "heading" and "edit".
                // LazyColumn needs each explanation key to be unique.
                items(currentReading.explanations.size, key = { "explanation:${currentReading.explanations[it].key}" }) { index ->
                    ExplainedItem(
                        items = currentReading.explanations,
                        design = design,
                        articleYear = calendarYearState,
                        reading = currentReading,
                        article = selectedEventState,
                        colorArticle = colorIdState,
                    )(this, index)
                }
                // When there are no explanations, this heading presents the list as the window's
                // whole content rather than "the rest".
                if (currentReading.displayed.isNotEmpty()) {
                    item(key = "displayed-heading") {
                        Text(
                            if (currentReading.explanations.isEmpty()) "この窓の表示内容" else "この窓のその他の表示",
                            fontSize = 18.sp,
                        )
                    }
                }
                // These items have no keys, so the list tracks them by position.
                items(currentReading.displayed.size) { index -> DisplayedItem(currentReading.displayed)(this, index) }
                // Shown only when the loaded reading has neither explanations nor displayed items.
                if (currentReading.explanations.isEmpty() && currentReading.displayed.isEmpty()) {
                    item { Text("この窓に表示中の内容はありません。", color = Muted, fontSize = 14.sp) }
                }
            }
            item(key = "edit") {
                // A design with more than one panel gets the group wording.
                EditorActionButton(if (design.panelCount > 1) "この組の表示を変える" else "表示する内容を変える", primary = true, enabled = true) { edit(widgetId) }
                // Passes the result of copyForEditing rather than the design itself.
                TextButton(onClick = { clone(CommonDesign.copyForEditing(design)) }) {
                    Text("似た窓を作る", color = Indigo, fontSize = 13.sp)
                }
            }
        }
    }
    // If no article matches the id, nothing is drawn and the id stays set. Dismissing the dialog
    // clears it.
    selectedEventId?.let { id ->
        CalendarArticles.find(id)?.let { event -> CalendarArticleDialog(event, calendarYear) { selectedEventId = null } }
    }
    // Works like the calendar dialog, looking up the colour id in JapaneseColors.
    colorId?.let { id -> JapaneseColors.find(id)?.let { color -> ColorArticleDialog(color) { colorId = null } } }
}

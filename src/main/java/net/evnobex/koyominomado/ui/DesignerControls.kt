package net.evnobex.koyominomado.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.evnobex.koyominomado.design.DesignRect
import net.evnobex.koyominomado.design.DesignStatus
import net.evnobex.koyominomado.design.HostSize
import net.evnobex.koyominomado.design.RenderedWindow
import net.evnobex.koyominomado.design.WindowDesign

/**
 * A dialog with a title, an optional fixed [header] (such as a preview) above the scrolling
 * [content], and one close button.
 */
@Composable
fun DesignerDialog(title: String, close: () -> Unit, header: (@Composable () -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) =
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(close, content = ComposableSingletonsDesignerControls.dialogCloseLabel) },
        title = { Text(title, fontSize = 20.sp, fontFamily = FontFamily.Serif) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The header sits outside the scrolling column, so it stays in view while the
                // content scrolls.
                header?.invoke()
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
            }
        }
    )

/**
 * A titled group that opens and closes on a tap; [summary] tells what is set while it is closed.
 */
@Composable
fun DesignerSection(title: String, summary: String = "", initiallyOpen: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    // rememberSaveable keeps the open state across configuration changes, so initiallyOpen only
    // counts the first time.
    var open by rememberSaveable { mutableStateOf(initiallyOpen) }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The whole row is the tap target, at least 48dp tall.
        Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable { open = !open }, verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, color = Ink, fontSize = 15.sp)
                if (summary.isNotEmpty()) Text(summary, color = Muted, fontSize = 12.sp)
            }
            // The arrow turns down while the section is open.
            LineIcon(Mark.ARROW, Modifier.rotate(if (open) 90f else 0f))
        }
        // A closed section does not compose its content at all.
        if (open) Column(verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
    }
}

@Composable
fun DesignerToggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) =
    Row(Modifier.fillMaxWidth().heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), fontSize = 14.sp)
        Switch(checked, onChange)
    }

/**
 * A slider with its value shown in [unit]; the − and ＋ buttons move one step (one unit when
 * [steps] is 0) and stay inside [range].
 */
@Composable
fun DesignerSlider(label: String, value: Float, range: ClosedFloatingPointRange<Float>, unit: String = "", steps: Int = 0, onChange: (Float) -> Unit) {
    // With range 0..100 and steps 4, the step is 100 / 5 = 20, matching the slider's five
    // intervals. With steps 0, the buttons move by 1.
    val step = if (steps > 0) (range.endInclusive - range.start) / (steps + 1) else 1f
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f), fontSize = 14.sp)
            Text("${value.roundToInt()}$unit", color = Muted, fontSize = 13.sp)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton({ onChange((value - step).coerceIn(range)) }, content = ComposableSingletonsDesignerControls.decreaseLabel)
            // The thumb is drawn at the clamped value. The stored value only changes when the user
            // moves the slider.
            Slider(value.coerceIn(range), onChange, Modifier.weight(1f), valueRange = range, steps = steps)
            TextButton({ onChange((value + step).coerceIn(range)) }, content = ComposableSingletonsDesignerControls.increaseLabel)
        }
    }
}

/**
 * The same chips as [SelectionChips], under the name the designer screens use.
 */
@Composable
fun <T> DesignerChoices(label: String, options: List<T>, selected: T, labelOf: (T) -> String, pick: (T) -> Unit) =
    SelectionChips(label, options, selected, labelOf, pick)

/**
 * One chip per option; an empty [label] shows the chips alone.
 */
@Composable
fun <T> SelectionChips(label: String, options: List<T>, selected: T, labelOf: (T) -> String, onSelect: (T) -> Unit) =
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (label.isNotEmpty()) SectionLabel(label)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Options are compared with ==, so a selected value not among the options leaves every
            // chip unselected.
            options.forEach { option ->
                FilterChip(selected == option, { onSelect(option) }, { Text(labelOf(option)) })
            }
        }
    }

/**
 * A list of id/label pairs to choose one from, narrowed by a search on the labels. Choosing a row
 * closes the picker.
 */
@Composable
fun DesignerPicker(title: String, items: List<Pair<String, String>>, selected: String?, close: () -> Unit, choose: (String) -> Unit) {
    var query by remember { mutableStateOf("") }
    // The search is a case-sensitive substring match of the trimmed query against the labels only.
    // Ids are not searched.
    val shown = items.filter { query.isBlank() || query.trim() in it.second }
    val row = DesignerPickerItem(shown, choose, close, selected)
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(close, content = ComposableSingletonsDesignerControls.pickerCloseLabel) },
        title = { Text(title, fontSize = 20.sp) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = ComposableSingletonsDesignerControls.searchByNameLabel, singleLine = true)
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    items(shown.size, contentType = DesignerPickerItemContentType(DesignerPickerNoKey, shown)) { row(this, it) }
                }
            }
        }
    )
}

/**
 * A colour as a HEX code. Only a full code is handed on: #RRGGBB, or with [allowTransparent] also
 * eight digits that carry an alpha. Keywords and palette inks show an empty field.
 */
@Composable
fun ColorValueEditor(label: String, value: String, allowTransparent: Boolean = false, allowColor: Boolean = true, onChange: (String) -> Unit) {
    // Keyed on value, so the field is reset whenever a new value comes in from outside.
    var text by remember(value) { mutableStateOf(value.takeIf { it.startsWith("#") } ?: "") }
    // The leading # is optional when typing, and matches needs the whole text to fit. For example,
    // typing 1a2b3c is handed on as #1A2B3C.
    val pattern = if (allowTransparent) Regex("#?([0-9a-fA-F]{6}|[0-9a-fA-F]{8})") else Regex("#?[0-9a-fA-F]{6}")
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        SectionLabel(label)
        // In the swatch, a six-digit code gets full alpha ORed in. Eight digits are read with the
        // first two as alpha, since Color(Long) takes ARGB.
        if (allowColor) OutlinedTextField(
            text,
            { typed ->
                text = typed.trim()
                // Text that does not match yet stays in the field but is not handed on. If the
                // caller passes the new value back, the typed text is replaced by this normalised
                // form.
                if (text.matches(pattern)) onChange("#" + text.removePrefix("#").uppercase())
            },
            Modifier.fillMaxWidth(),
            label = ComposableSingletonsDesignerControls.hexInputLabel,
            leadingIcon = {
                // The swatch shows the typed code only once it parses.
                val argb = text.removePrefix("#").takeIf { text.matches(pattern) }?.toLong(16)
                Box(
                    Modifier.size(20.dp).background(
                        argb?.let { Color(if (text.removePrefix("#").length == 6) it or 0xFF000000L else it) } ?: Line,
                        RoundedCornerShape(4.dp)
                    )
                )
            },
            singleLine = true
        )
    }
}

/**
 * Chips for the design's own colours, written as `palette:<slot id>`.
 */
@Composable
fun PaletteInkChoice(design: WindowDesign, current: String, onChoose: (String) -> Unit) {
    val slots = design.primaryColors()
    // The selected index is -1 when current is not a palette ink, so no chip is selected. An empty
    // palette shows no chips.
    if (slots.isNotEmpty()) SelectionChips("", slots.indices.toList(), slots.indexOfFirst { "palette:${it.id}" == current }, { "色${it + 1}" }) {
        onChoose("palette:${slots[it].id}")
    }
}

@Composable
fun ScreenTitle(title: String, modifier: Modifier = Modifier) = EditorialTitle(title, modifier)

/**
 * Draws [design] for the moment [now] and [panel] at [sizeSpec] (the design's frame when null).
 * With [editing], the region [nodeId] and its element [elementId] are outlined.
 */
@Composable
fun WindowDesignPreview(
    design: WindowDesign,
    now: Instant,
    panel: Int = 0,
    nodeId: String? = null,
    elementId: String? = null,
    modifier: Modifier = Modifier,
    sizeSpec: HostSize? = null,
    editing: Boolean = false,
) {
    val context = LocalContext.current
    // Without sizeSpec, the preview uses the design's own frame size.
    val dimensions = sizeSpec ?: HostSize(design.frame.width, design.frame.height)
    // Rendering runs off the main thread; the last picture stays until the next one is ready.
    val rendered by produceState<Result<RenderedWindow>?>(null, design, now, panel, dimensions) {
        // A change to design, now, panel or dimensions restarts the rendering. context is not a
        // key.
        value = withContext(Dispatchers.Default) { RenderedWindowResult(context, design, dimensions, now, panel, 1f)() }
    }
    Box(modifier, contentAlignment = Alignment.Center) {
        rendered?.onSuccess { frame ->
            val region = frame.regions.lastOrNull { it.node.id == nodeId }?.takeIf { editing }
            val element = region?.node?.elements?.firstOrNull { it.id == elementId }
            // aspectRatio keeps the image at the frame's proportions, so the per-axis scaling in
            // outline stays in step.
            Image(
                frame.bitmap.asImageBitmap(),
                frame.description,
                Modifier.aspectRatio(dimensions.width / dimensions.height).drawWithContent {
                    // The picture is drawn first so the outlines sit on top of it.
                    drawContent()
                    // Design units map onto the drawn picture by the same ratio on each axis.
                    fun outline(rect: DesignRect, color: Color) = drawRect(
                        color,
                        Offset(rect.x / dimensions.width * size.width, rect.y / dimensions.height * size.height),
                        Size(rect.width / dimensions.width * size.width, rect.height / dimensions.height * size.height),
                        style = Stroke(1.5f.dp.toPx())
                    )
                    // For example, a frame 400 units wide drawn 200px wide puts a rect at x 100 at
                    // 50px.
                    region?.let { bounds ->
                        outline(bounds.outer, Moss)
                        // The element's box is placed relative to the region's content area, not
                        // its outer bounds.
                        element?.let { outline(bounds.content.relative(it.box), Ink) }
                    }
                }
            )
        }?.onFailure { Text(it.message ?: "", color = Muted, fontSize = 12.sp, modifier = Modifier.padding(8.dp)) }
    }
}

/**
 * Which moment the preview shows: today, or the fixed date or picture, and any pinned articles.
 */
@Composable
fun PreviewTimeStatus(design: WindowDesign) = Text(DesignStatus.preview(design), color = Muted, fontSize = 12.sp)

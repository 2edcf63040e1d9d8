/*
 * Turns each edit made in the element editor into a new WindowDesign that is handed to the update
 * callback. Most handlers copy the element with one field changed and pass it to
 * designElementEditorUpdate. That function finds the stored element by id through editElement and
 * decides which style fields to keep. No handler holds state: each one works from the design
 * passed in, so a caller must pass the latest design after every change or the next edit builds on
 * an older one.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.util.Collections
import kotlin.math.roundToInt
import net.evnobex.koyominomado.data.PaperStyle
import net.evnobex.koyominomado.design.Arrangement
import net.evnobex.koyominomado.design.CommonDesign
import net.evnobex.koyominomado.design.DateFormat
import net.evnobex.koyominomado.design.DesignElement
import net.evnobex.koyominomado.design.DesignMutations
import net.evnobex.koyominomado.design.DesignSource
import net.evnobex.koyominomado.design.Field
import net.evnobex.koyominomado.design.LayoutNode
import net.evnobex.koyominomado.design.PaletteSlot
import net.evnobex.koyominomado.design.Shape
import net.evnobex.koyominomado.design.TextRole
import net.evnobex.koyominomado.design.Visibility
import net.evnobex.koyominomado.design.WeekdayFormat
import net.evnobex.koyominomado.design.WindowDesign

/**
 * Writes only showColorMarker, and every other field stays as the element had it.
 */
internal fun toggleElementFlag(
    element: DesignElement,
    node: LayoutNode,
    update: (WindowDesign) -> Unit,
    design: WindowDesign,
    value: Boolean,
) = designElementEditorUpdate(element, node, update, design, element.copy(showColorMarker = value))

/**
 * Any mode other than "row" or "custom" must be a TextRole name, since valueOf throws
 * IllegalArgumentException for an unknown name.
 */
internal fun rowLabelFor(node: LayoutNode, mode: String): String = when {
    mode == "row" -> "行と同じ（${node.textStyleRole.label}）"
    mode == "custom" -> "個別に調整"
    else -> "共通・" + TextRole.valueOf(mode).label
}

// "row" follows the row's style; any other mode that names a TextRole selects that shared role.
internal fun roleModeChanged(
    element: DesignElement,
    node: LayoutNode,
    update: (WindowDesign) -> Unit,
    design: WindowDesign,
    mode: String,
) {
    // find gives null for "row" and "custom". So "custom" clears both styleRole and
    // inheritRowStyle and the element keeps only its own style, while a role name sets styleRole
    // and turns inheritRowStyle off.
    val role = TextRole.entries.find { it.name == mode }
    designElementEditorUpdate(element, node, update, design, element.copy(
        inheritRowStyle = mode == "row",
        styleRole = role,
    ))
}

/**
 * Writes the float into imageZoom alone.
 */
internal fun elementFloatChanged(
    element: DesignElement,
    node: LayoutNode,
    update: (WindowDesign) -> Unit,
    design: WindowDesign,
    value: Float,
) = designElementEditorUpdate(element, node, update, design, element.copy(imageZoom = value))

/**
 * The !! makes a null date throw NullPointerException, so callers must have a date before
 * formatting.
 */
internal fun formatDate(date: LocalDate?, dateFormat: DateFormat) = dateFormat.format(date!!)

internal fun dateFormatChanged(
    element: DesignElement,
    node: LayoutNode,
    update: (WindowDesign) -> Unit,
    design: WindowDesign,
    value: DateFormat,
) = designElementEditorUpdate(element, node, update, design, element.copy(dateFormat = value))

/**
 * As with formatDate, a null date throws at the !!.
 */
internal fun formatWeekday(date: LocalDate?, weekdayFormat: WeekdayFormat) =
    weekdayFormat.format(date!!)

internal fun weekdayFormatChanged(
    element: DesignElement,
    node: LayoutNode,
    update: (WindowDesign) -> Unit,
    design: WindowDesign,
    value: WeekdayFormat,
) = designElementEditorUpdate(element, node, update, design, element.copy(weekdayFormat = value))

/**
 * The text goes into the element's name field.
 */
internal fun textChanged(
    element: DesignElement,
    node: LayoutNode,
    update: (WindowDesign) -> Unit,
    design: WindowDesign,
    value: String,
) = designElementEditorUpdate(element, node, update, design, element.copy(name = value))

@Composable
internal fun designElementSourceSection(design: WindowDesign, source: DesignSource, today: Instant, update: (WindowDesign) -> Unit, element: DesignElement) {
    // Keyed on update and design so the updater is rebuilt after each change; a kept instance
    // would still hold the earlier design, and its edits would undo later ones.
    val content = remember(update, design) { DesignSourceUpdater(update, design) }
    SourceEditor(design, source, today, content)
    // Counts elements across the whole design that point at this source; with two or more, editing
    // here changes each of them, so the warning and the split button appear.
    val sharedCount = design.allElements().count { it.sourceId == source.id }
    if (sharedCount > 1) {
        Text("同じ内容を使う絵や文字も一緒に変わります。", color = Muted, fontSize = 12.sp)
        // Also keyed on element so the button splits the element now shown, not one from an
        // earlier composition.
        val makeIndependent = remember(update, design, element) {
            { update(DesignMutations.independentElement(design, element)) }
        }
        TextButton(onClick = makeIndependent) { Text("これだけ別の内容にする") }
    }
}
/**
 * Runs content directly, adding no layout of its own.
 */
@Composable
internal fun ColumnScope.designElementSection(content: @Composable () -> Unit) {
    content()
}

internal fun fieldLabel(field: Field): CharSequence = field.label

/**
 * Writes value in place of element in every layout that holds it. The editors show the element
 * with its shared style applied, so while value still follows a role or the row, style fields
 * left as shown keep their stored values and do not detach it from that style.
 */
internal fun designElementEditorUpdate(
    element: DesignElement,
    node: LayoutNode,
    update: (WindowDesign) -> Unit,
    design: WindowDesign,
    value: DesignElement,
) = update(design.editElement(element.id) { stored ->
    val shown = CommonDesign.style(design, stored, node)
    // Example: the role shows fontSize 16 while 12 is stored, and the editor passes the element as
    // shown with only opacity changed; value carries 16, all five fields match, and 12 stays
    // stored. If any one field differs, such as fontSize set to 18, value is written whole, so the
    // other shown style values are stored too. Floats are compared exactly.
    if ((value.styleRole != null || value.inheritRowStyle) && value.fontSize == shown.fontSize &&
        value.serif == shown.serif && value.bold == shown.bold &&
        value.lineSpacing == shown.lineSpacing && value.foreground == shown.foreground
    ) {
        // stored comes from editElement by id, so the values kept are those in the design, not
        // those on the element the editor holds.
        value.copy(fontSize = stored.fontSize, serif = stored.serif, bold = stored.bold,
            lineSpacing = stored.lineSpacing, foreground = stored.foreground)
    } else value
})

/**
 * The given source replaces the stored one with that id whole; the previous value passed to the
 * lambda is not read.
 */
internal fun updateDesignSource(update: (WindowDesign) -> Unit, design: WindowDesign, source: DesignSource) =
    update(design.editSource(source.id) { source })

/**
 * Turning an element on also clears quickHidden, so it shows even after the quick designer hid it.
 */
internal fun elementVisibilityChanged(
    element: DesignElement,
    node: LayoutNode,
    update: (WindowDesign) -> Unit,
    design: WindowDesign,
    value: Boolean,
) = designElementEditorUpdate(element, node, update, design, element.copy(visible = value, quickHidden = false))

/**
 * Setting the size the role or row already shows leaves the element attached; any other size fails
 * the check in designElementEditorUpdate and stores all shown style fields.
 */
internal fun onFontSizeChanged(
    element: DesignElement,
    node: LayoutNode,
    update: (WindowDesign) -> Unit,
    design: WindowDesign,
    value: Float,
) = designElementEditorUpdate(element, node, update, design, element.copy(fontSize = value))

internal fun onForegroundChanged(
    element: DesignElement,
    node: LayoutNode,
    update: (WindowDesign) -> Unit,
    design: WindowDesign,
    value: String,
) = designElementEditorUpdate(element, node, update, design, element.copy(foreground = value))

/**
 * The count takes that many slots from the start of the source's slots.
 */
internal fun onSlotCountChanged(
    element: DesignElement,
    source: DesignSource,
    node: LayoutNode,
    update: (WindowDesign) -> Unit,
    design: WindowDesign,
    value: Int,
) = designElementEditorUpdate(element, node, update, design, element.copy(slotIds = source.slots.take(value).map { it.id }))

/**
 * Each handler from here sets one field and goes through the same style check, which matters only
 * while the element follows a role or the row.
 */
internal fun onShapeChanged(
    element: DesignElement,
    node: LayoutNode,
    update: (WindowDesign) -> Unit,
    design: WindowDesign,
    value: Shape,
) = designElementEditorUpdate(element, node, update, design, element.copy(shape = value))

internal fun onArrangementChanged(
    element: DesignElement,
    node: LayoutNode,
    update: (WindowDesign) -> Unit,
    design: WindowDesign,
    value: Arrangement,
) = designElementEditorUpdate(element, node, update, design, element.copy(arrangement = value))

internal fun onShowNamesChanged(
    element: DesignElement,
    node: LayoutNode,
    update: (WindowDesign) -> Unit,
    design: WindowDesign,
    value: Boolean,
) = designElementEditorUpdate(element, node, update, design, element.copy(showNames = value))

/**
 * An empty slotIds stands for the active slots, so turning one off spells the rest out; turning
 * one on drops the "none" marker, and turning off the last stores ["none"].
 */
internal fun onSlotToggled(
    element: DesignElement,
    source: DesignSource,
    slot: PaletteSlot,
    node: LayoutNode,
    update: (WindowDesign) -> Unit,
    design: WindowDesign,
    value: Boolean,
) {
    // Example: active slots a, b, c and empty slotIds; turning b off stores [a, c], then turning a
    // and c off leaves an empty list stored as ["none"], and turning b on from ["none"] gives [b].
    // distinct keeps a slot already listed from appearing twice. An empty list, as
    // onSlotCountChanged stores for a count of 0, is read here as the active slots.
    val base = element.slotIds.ifEmpty { source.activeSlots.map { it.id } }
    val ids = if (value) (base + slot.id).filter { it != "none" }.distinct() else base - slot.id
    designElementEditorUpdate(element, node, update, design, element.copy(slotIds = ids.ifEmpty { listOf("none") }))
}

// Each explicit slot id with a button that swaps it with the one above.
@Composable
internal fun ColumnScope.slotOrderSection(
    element: DesignElement,
    source: DesignSource,
    node: LayoutNode,
    update: (WindowDesign) -> Unit,
    design: WindowDesign,
) {
    // Only explicit ids get a row, so an empty slotIds, which stands for the active slots, shows
    // no rows.
    element.slotIds.forEachIndexed { index, slotId ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The label is the slot's 1-based position in source.slots, so an id not found there,
            // such as "none", reads as 色0.
            Text("色" + (source.slots.indexOfFirst { it.id == slotId } + 1), modifier = Modifier.weight(1f))
            // The swap uses index - 1; disabling the button at index 0 keeps that index in range.
            TextButton(
                onClick = {
                    val moved = element.slotIds.toMutableList().also { Collections.swap(it, index, index - 1) }
                    designElementEditorUpdate(element, node, update, design, element.copy(slotIds = moved))
                },
                enabled = index > 0,
                content = moveUpLabel,
            )
        }
    }
}

/**
 * Adds a heading with the name of the element's content just before it, then closes the editor.
 */
internal fun onOutlinedButtonClick(
    update: (WindowDesign) -> Unit,
    design: WindowDesign,
    node: LayoutNode,
    element: DesignElement,
    done: () -> Unit,
) {
    // addCaption returns a pair whose first part is the new design, and the rest is unused here.
    // update runs before done so the caption is applied before the editor closes.
    update(DesignMutations.addCaption(design, node.id, element).first)
    done()
}

// Opens the chooser that changes the element's kind of content.
internal fun onTextButtonClick(chooser: MutableState<Boolean>) {
    chooser.value = true
}

/**
 * Stores the chosen Visibility in whenVisible.
 */
internal fun designWhenVisibleChanged(
    element: DesignElement,
    node: LayoutNode,
    update: (WindowDesign) -> Unit,
    design: WindowDesign,
    value: Visibility,
) = designElementEditorUpdate(element, node, update, design, element.copy(whenVisible = value))

/**
 * The slider gives a percent, stored rounded as the element's 0..100 opacity.
 */
internal fun designOpacityChanged(
    element: DesignElement,
    node: LayoutNode,
    update: (WindowDesign) -> Unit,
    design: WindowDesign,
    value: Float,
) = designElementEditorUpdate(element, node, update, design, element.copy(opacity = value.roundToInt()))

/**
 * Corners are stored as the float given, with no rounding, unlike opacity.
 */
internal fun designCornersChanged(
    element: DesignElement,
    node: LayoutNode,
    update: (WindowDesign) -> Unit,
    design: WindowDesign,
    value: Float,
) = designElementEditorUpdate(element, node, update, design, element.copy(corners = value))

internal fun designPaperChanged(
    element: DesignElement,
    node: LayoutNode,
    update: (WindowDesign) -> Unit,
    design: WindowDesign,
    value: PaperStyle,
) = designElementEditorUpdate(element, node, update, design, element.copy(paper = value))

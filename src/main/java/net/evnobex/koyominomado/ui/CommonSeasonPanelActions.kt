/*
 * Turns choices made in a seasonal-settings panel and a text-adding dialog into either a new
 * WindowDesign handed to a callback, or a string written into a MutableState that tracks what the
 * panel is editing. Season, pace, seed and term edits copy SeasonalSettings and all go through
 * commonSeasonPanelUpdate, so CommonDesign.theme builds the design. Slot and source edits call
 * design.editSource with a function that maps the DesignSource of that id to an edited copy.
 * TextAddChooser remembers the palette pair and its primary-slot color names and passes them to
 * textAddChooserContent. textAddChooserField adds a text element, fills it, reports the design
 * with the new id, and then closes the dialog.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp
import java.time.Instant
import net.evnobex.koyominomado.data.ChangePace
import net.evnobex.koyominomado.data.Season
import net.evnobex.koyominomado.data.SeasonCalendar
import net.evnobex.koyominomado.design.CommonDesign
import net.evnobex.koyominomado.design.ContentSelection
import net.evnobex.koyominomado.design.DesignContentResolver
import net.evnobex.koyominomado.design.DesignMutations
import net.evnobex.koyominomado.design.DesignSource
import net.evnobex.koyominomado.design.ElementKind
import net.evnobex.koyominomado.design.Field
import net.evnobex.koyominomado.design.PaletteSlot
import net.evnobex.koyominomado.design.ResolvedDesign
import net.evnobex.koyominomado.design.ResolvedValue
import net.evnobex.koyominomado.design.SeasonalSettings
import net.evnobex.koyominomado.design.SourceKind
import net.evnobex.koyominomado.design.SourceSelections
import net.evnobex.koyominomado.design.WindowDesign

private fun commonSeasonPanelModeLabel(mode: ContentSelection): String {
    return mode.label
}

internal fun commonSeasonPanelSelectMode(onChange: (WindowDesign) -> Unit, design: WindowDesign, resolved: ResolvedDesign, mode: ContentSelection) {
    // resolved.values is passed along, so the selection is built from the values as currently
    // resolved and not from the raw design.
    onChange(CommonDesign.selection(design, mode, resolved.values))
}

private fun commonSeasonPanelTermReset(state: MutableState<String>) {
    commonSeasonPanelSetString(state, "term")
}

@Composable
private fun commonSeasonPanelTermButtonText(settings: SeasonalSettings) {
    // A negative term shows the follow-the-current-term label. Any other value indexes
    // SeasonCalendar.names, so it must lie inside that list.
    Text(if (settings.term < 0) "今の節気に合わせる" else "${SeasonCalendar.names[settings.term]}を飾る")
}

private fun commonSeasonPanelSeasonLabel(season: Season?): String {
    // A null season stands for the current season, so it gets a fixed label rather than a Season
    // label.
    return season?.label ?: "今の季節"
}

internal fun commonSeasonPanelPickSeason(settings: SeasonalSettings, onChange: (WindowDesign) -> Unit, design: WindowDesign, season: Season?) {
    commonSeasonPanelUpdate(onChange, design, settings.copy(season = season))
}

private fun commonSeasonPanelPaceLabel(pace: ChangePace): String {
    return pace.label
}

internal fun commonSeasonPanelPickPace(settings: SeasonalSettings, onChange: (WindowDesign) -> Unit, design: WindowDesign, pace: ChangePace) {
    commonSeasonPanelUpdate(onChange, design, settings.copy(pace = pace))
}

private fun commonSeasonPanelNextSeed(settings: SeasonalSettings, onChange: (WindowDesign) -> Unit, design: WindowDesign) {
    // Each call moves the seed up by one, for example from 4 to 5, and applies the result through
    // theme like the other setting edits.
    commonSeasonPanelUpdate(onChange, design, settings.copy(seed = settings.seed + 1))
}

internal fun commonSeasonPanelResetAll(onChange: (WindowDesign) -> Unit, design: WindowDesign) {
    onChange(CommonDesign.resetIndividual(design))
}

internal fun commonSeasonPanelFirstPalette(onChange: (WindowDesign) -> Unit, design: WindowDesign) {
    // CommonDesign.palette returns a pair, and only its first part, the design, is passed on.
    // TextAddChooser uses the same first part and reads its primarySlots.
    onChange(CommonDesign.palette(design).first)
}

private fun commonSeasonPanelSlotColorState(slot: PaletteSlot, state: MutableState<String>) {
    // Edit-state keys have the form "color:" plus the slot id, so slot "a" gives "color:a". The
    // clear helpers write "" to end the edit.
    commonSeasonPanelSetString(state, "color:${slot.id}")
}

internal fun commonSeasonPanelEditSlotToAuto(onChange: (WindowDesign) -> Unit, design: WindowDesign, source: DesignSource, slot: PaletteSlot) {
    onChange(design.editSource(source.id) { s ->
        commonSeasonPanelAutoSlot(slot, s)
    })
}

// Puts the matching slot back to "auto" and clears its two string values.
private fun commonSeasonPanelAutoSlot(slot: PaletteSlot, s: DesignSource): DesignSource {
    // Only the slot whose id matches changes. If no id matches, the list comes back as it was.
    return s.copy(slots = s.slots.map { if (it.id == slot.id) it.copy(it.id, "auto", "", "") else it })
}

private fun commonSeasonPanelMotifState(source: DesignSource, state: MutableState<String>) {
    commonSeasonPanelSetString(state, "motif:${source.id}")
}

internal fun commonSeasonPanelResetMotif(onChange: (WindowDesign) -> Unit, design: WindowDesign) {
    onChange(CommonDesign.resetIndividual(design, "motif"))
}

@Composable
private fun commonSeasonPanelSourceButtons(list: List<DesignSource>, onChange: (WindowDesign) -> Unit, design: WindowDesign) {
    list.forEach { source: DesignSource ->
        Text("${source.label} · ${SourceSelections.summary(source)}", fontSize = 13.sp)
        // The click lambda is keyed on onChange, design and source. A change to any of them builds
        // a new lambda, so a click never acts on a stale design.
        val onClick = remember(
            onChange,
            design,
            source
        ) { { commonSeasonPanelResetSource(onChange, design, source) } }
        TextButton(onClick = onClick) {
            commonSeasonPanelButtonLabel(source)
        }
    }
}

internal fun commonSeasonPanelResetSource(onChange: (WindowDesign) -> Unit, design: WindowDesign, source: DesignSource) {
    onChange(
        CommonDesign.resetIndividual(
            design,
            if (source.kind == SourceKind.MOTIF) "motif" else "palette"
        )
    )
}

@Composable
private fun commonSeasonPanelButtonLabel(source: DesignSource) {
    Text("${source.label}を共通設定へ")
}

private fun commonSeasonPanelClearString(state: MutableState<String>) {
    commonSeasonPanelSetString(state, "")
}

private fun commonSeasonPanelPickTerm(settings: SeasonalSettings, onChange: (WindowDesign) -> Unit, design: WindowDesign, it: String) {
    // toInt throws on text that is not a number. "-1" gives term -1, which the button text treats
    // as following the current term.
    commonSeasonPanelUpdate(onChange, design, settings.copy(term = it.toInt()))
}

/** Dialog for adding a text element to the node [nodeId]; the primary slots' color names are resolved for [now]. */
@Composable
fun TextAddChooser(d: WindowDesign, nodeId: String, now: Instant, close: () -> Unit, add: (WindowDesign, String?) -> Unit) {
    val pair =
        remember(d) { CommonDesign.palette(d) }
    val list =
        remember(
            pair,
            now
        ) {
            val value: ResolvedValue =
                DesignContentResolver.resolve(pair.first, now).values.getValue(pair.second.id)
            val primarySlots: Iterable<String> =
                pair.first.primarySlots
            // Color name of each primary slot, or "" when the slot has none.
            primarySlots.map { slotId ->
                val colorNames = value.colorNames
                val indexOf = value.slotIds.indexOf(slotId)
                // Checking the bounds covers lists of unequal length. With slotIds ["a","b"] and
                // colorNames ["x"], slot "b" has index 1, which is not below size 1, so it gets
                // "".
                if (indexOf >= 0 && indexOf < colorNames.size) colorNames[indexOf] else ""
            }
        }
    DesignerDialog(
        "行に文字を追加",
        close
    ) {
        textAddChooserContent(d, nodeId, add, close, list)
    }
}

internal fun textAddChooserField(design: WindowDesign, nodeId: String,
                                add: (WindowDesign, String) -> Unit, close: () -> Unit, kind: SourceKind,
                                field: Field, text: String) {
    // DesignMutations.add returns the design with the added text element and the id of that
    // element. The id is used both to edit the element and to report it.
    val pair = DesignMutations.add(design, nodeId, ElementKind.TEXT, kind)
    val newDesign = pair.first
    val newId = pair.second
    add(
        newDesign.copy(
            root = newDesign.root.editElement(newId) {
                // This is the three-argument overload, which writes text into the given field of
                // the new element.
                textAddChooserField(field, text, it)
            }
        ), newId
    )
    // The dialog closes only after add has received the finished design.
    close()
}

private fun commonSeasonPanelClearSlot(state: MutableState<String>) {
    commonSeasonPanelSetString(state, "")
}

internal fun commonSeasonPanelEditSlotTo(onChange: (WindowDesign) -> Unit, design: WindowDesign, source: DesignSource, slot: PaletteSlot) {
    onChange(design.editSource(source.id) { s ->
        commonSeasonPanelSlotReplace(slot, s)
    })
}

private fun commonSeasonPanelSlotReplace(slot: PaletteSlot, source: DesignSource): DesignSource {
    // The whole slot is swapped for the given one, matched by id, so every value the caller set on
    // slot comes along.
    return source.copy(slots = source.slots.map { if (it.id == slot.id) slot else it })
}

private fun commonSeasonPanelClearId(state: MutableState<String>) {
    commonSeasonPanelSetString(state, "")
}

private fun commonSeasonPanelEditSourceId(onChange: (WindowDesign) -> Unit, design: WindowDesign, source: DesignSource, id: String) {
    onChange(design.editSource(source.id) { s ->
        commonSeasonPanelSourceId(id, s)
    })
}

private fun commonSeasonPanelSourceId(id: String, source: DesignSource): DesignSource {
    // Only the id changes. editSource found this source by its old id.
    return source.copy(id = id)
}

private fun commonSeasonPanelSetString(state: MutableState<String>, value: String) {
    state.value = value
}

// Season-setting edits go through CommonDesign.theme, as CommonSeasonPanel's update does.
private fun commonSeasonPanelUpdate(onChange: (WindowDesign) -> Unit, design: WindowDesign, settings: SeasonalSettings) {
    onChange(CommonDesign.theme(design, settings))
}

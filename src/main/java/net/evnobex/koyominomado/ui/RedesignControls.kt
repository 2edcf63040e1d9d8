/*
 * Edits the shared season settings of a window design and opens at most one picker at a time.
 * CommonSeasonPanel keeps a saved picker-state string. SeasonContentSection turns a selection from
 * the nested panel into that string: "term", "color:<id>" or "motif:<id>". Each picker sends its
 * result back through change as a new design, and closing a picker resets the state to empty.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontStyle
import net.evnobex.koyominomado.data.SeasonCalendar
import net.evnobex.koyominomado.data.SeasonalCompositions
import net.evnobex.koyominomado.design.CommonDesign
import net.evnobex.koyominomado.design.ContentSelection
import net.evnobex.koyominomado.design.DesignContentResolver
import net.evnobex.koyominomado.design.DesignStatus
import net.evnobex.koyominomado.design.ResolvedDesign
import net.evnobex.koyominomado.design.SeasonalSettings
import net.evnobex.koyominomado.design.SourceSelections
import net.evnobex.koyominomado.design.WindowDesign
import java.time.Instant
import net.evnobex.koyominomado.data.japanZone

// Common season panel: the shared season settings of a window design, followed by the
// term, colour or motif picker that the current picker state asks for.
@Composable
fun CommonSeasonPanel(
    d: WindowDesign,
    now: Instant,
    change: (WindowDesign) -> Unit,
    initiallyOpen: Boolean = false,
) {
    val seasonSettings = d.seasonSettings
    // Term picks go through CommonDesign.theme, so the caller always receives a whole new design,
    // never bare settings.
    fun update(settings: SeasonalSettings) {
        change(CommonDesign.theme(d, settings))
    }
    // An empty string means no picker is open. rememberSaveable keeps the open picker across
    // configuration changes.
    var pickerState by rememberSaveable { mutableStateOf("") } // "term" | "color:<slot>" | "motif:<source>"
    // 現在の設計と時刻から表示内容を解決する。
    val resolved = remember(d, now) { DesignContentResolver.resolve(d, now) }
    val selectionLabel = when (seasonSettings.selection) {
        ContentSelection.SOLAR_TERM ->
            if (seasonSettings.term >= 0) SeasonCalendar.names[seasonSettings.term] else null
        ContentSelection.SEASON -> seasonSettings.season?.label
        else -> null
    }
    val currentTheme = DesignStatus.theme(d)
    DesignerSection("絵と色に共通の設定", currentTheme, initiallyOpen) {
        // With no "motif" role, content stays null and the Text below shows an empty string. The
        // date is taken in japanZone, so the shown term follows the calendar day there.
        val content = d.role("motif")?.let { SourceSelections.composition(CommonDesign.effectiveSource(d, it), now.atZone(japanZone).toLocalDate()) }
        Text(
            content?.term.orEmpty(),
            style = MaterialTheme.typography.bodyMedium,
            fontStyle = FontStyle.Italic,
            color = MaterialTheme.colorScheme.primary,
        )
        Text(
            "日付・表示割合・遷移幅から季節テーマを計算します（"
                + (d.name ?: "設計") + "）。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The key from the nested section is only stored here. The matching picker below the
        // section then opens on the next recomposition.
        SeasonContentSection(seasonSettings, change, d, resolved) { key ->
            pickerState = key
        }
    }
    if (pickerState == "term") {
        // The "-1" entry keeps the term unfixed: with term -1, selectionLabel falls to null
        // because of the term >= 0 check. The other keys are termIndex strings, read back with
        // toInt.
        val options = listOf("-1" to "今の節気") +
            SeasonalCompositions.all.map { "${it.termIndex}" to "${it.term} · ${it.motif.name}" }
        DesignerPicker(
            "絵と色の節気",
            options,
            seasonSettings.term.toString(),
            { pickerState = "" },
        ) { picked ->
            update(seasonSettings.copy(term = picked.toInt()))
        }
    }
    // For the state "color:sky", the code finds the first source with a slot whose id is "sky". If
    // no source has one, no picker is shown.
    pickerState.takeIf { it.startsWith("color:") }?.let { state ->
        d.sources
            .firstOrNull { src -> src.slots.any { it.id == state.substringAfter(':') } }
            ?.let { src ->
                val slot = src.slots.first { it.id == state.substringAfter(':') }
                // The first call just above cannot fail, because src was chosen by that same
                // slot-id test.
                ColorSlotPicker(
                    slot = slot,
                    close = { pickerState = "" },
                    change = { picked ->
                        commonSeasonPanelEditSlotTo(change, d, src, picked)
                    })
            }
    }
    if (pickerState.startsWith("motif:")) {
        // If no source matches the id after "motif:", the state stays set but nothing is drawn.
        d.source(pickerState.substringAfter(':'))?.let { src ->
            val current = src.choice
            GroupedMotifPicker(
                current = current,
                chooserInstant = now,
                onClose = { pickerState = "" },
                onPick = { picked: String ->
                    change(d.editSource(src.id) { src.copy(choice = picked) })
                },
            )
        }
    }
}

// The season choices stand in the other CommonSeasonPanel (CommonSeasonPanel.kt); the picker it asks
// for opens here under this panel's picker state.
@Composable
private fun SeasonContentSection(
    settings: SeasonalSettings,
    change: (WindowDesign) -> Unit,
    d: WindowDesign,
    resolved: ResolvedDesign,
    open: (String) -> Unit,
) {
    // Holds one pending selection from the nested panel. It uses plain remember, so a pending pick
    // is not saved.
    val picker = remember { mutableStateOf<DesignerSelection?>(null) }
    CommonSeasonPanel(settings, change, d, resolved, picker)
    LaunchedEffect(picker.value) {
        val selection = picker.value ?: return@LaunchedEffect
        // Clearing the selection at once lets a repeat pick of the same selection start the effect
        // again. The rerun caused by null returns early.
        picker.value = null
        // A category of "palette" with id "sky" becomes "color:sky". Any category other than
        // "solar-term" or "palette" opens a motif picker.
        open(
            when (selection.category) {
                "solar-term" -> "term"
                "palette" -> "color:${selection.id}"
                else -> "motif:${selection.id}"
            }
        )
    }
}

/*
 * Renders the seasonal-content section of a window designer: the user picks how content is chosen
 * (solar term, season or manual), then sees the palette slots, the motif and any roles that no
 * longer follow the shared choice. The panel keeps no state of its own and only reads settings,
 * design and resolved. Each edit goes out through a commonSeasonPanel helper that receives
 * onChange and the current design. The shared picker state is only written here, with a
 * DesignerSelection naming a category and an id; the code that reads it decides what happens next.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.evnobex.koyominomado.data.ChangePace
import net.evnobex.koyominomado.data.Motifs
import net.evnobex.koyominomado.data.Season
import net.evnobex.koyominomado.data.SeasonCalendar
import net.evnobex.koyominomado.data.SeasonalCompositions
import net.evnobex.koyominomado.data.japanZone
import net.evnobex.koyominomado.design.ContentSelection
import net.evnobex.koyominomado.design.DesignStatus
import net.evnobex.koyominomado.design.ResolvedDesign
import net.evnobex.koyominomado.design.SeasonalSettings
import net.evnobex.koyominomado.design.SourceKind
import net.evnobex.koyominomado.design.WindowDesign

@Composable
fun CommonSeasonPanel(
    settings: SeasonalSettings,
    onChange: (WindowDesign) -> Unit,
    design: WindowDesign,
    resolved: ResolvedDesign,
    picker: MutableState<DesignerSelection?>
) {
    DesignerSection("季節の選び方") {
        SelectionChips(
            label = "選び方",
            options = ContentSelection.entries.toList(),
            selected = settings.selection,
            labelOf = { selection ->
                when (selection) {
                    ContentSelection.SOLAR_TERM -> "二十四節気"
                    ContentSelection.SEASON -> "季節"
                    ContentSelection.MANUAL -> "個別に設定する"
                }
            }
            ,
            onSelect = { selection ->
                commonSeasonPanelSelectMode(onChange, design, resolved, selection)
            }
        )
        // Each mode composes only its own controls, so nothing from the other two branches stays
        // on screen.
        when (settings.selection) {
            ContentSelection.SOLAR_TERM -> {
                OutlinedButton(
                    onClick = { picker.value = DesignerSelection("solar-term", "") }
                ) {
                    // The term is looked up from the resolved instant as a date in japanZone. If
                    // forDate returns null, or the term has no name, the button falls back to the
                    // generic label.
                    val detail = SeasonCalendar.forDate(resolved.at.atZone(japanZone).toLocalDate())
                    Text((detail?.term?.name?.let { name -> "今日の二十四節気（$name）" } ?: "二十四節気"), fontSize = 13.sp)
                }
            }
            ContentSelection.SEASON -> {
                // A leading null option stands for not pinning a season. Its chip uses the today
                // fallback label, and selecting it passes null to the pick helper.
                SelectionChips(
                    label = "季節",
                    options = listOf<Season?>(null) + Season.entries,
                    selected = settings.season,
                    labelOf = { season -> season?.label ?: "今日の季節" },
                    onSelect = { season -> commonSeasonPanelPickSeason(settings, onChange, design, season) }
                )
                // The pace options are listed explicitly, so the chips show exactly these three
                // values in this order.
                SelectionChips(
                    label = "入れ替え",
                    options = listOf(ChangePace.DAILY, ChangePace.WEEKLY, ChangePace.TERM),
                    selected = settings.pace,
                    labelOf = { pace -> pace.label },
                    onSelect = { pace -> commonSeasonPanelPickPace(settings, onChange, design, pace) }
                )
                // Applying the season's composition reuses the mode-switch helper with MANUAL, the
                // same path as the manual chip, so resolved is handed over as well.
                OutlinedButton(
                    onClick = {
                        commonSeasonPanelSelectMode(onChange, design, resolved, ContentSelection.MANUAL)
                    },
                    content = {
                        Text("この季節の構成と配色を適用", fontSize = 13.sp)
                    }
                )
            }
            ContentSelection.MANUAL -> {
                Text("一色ずつ、または絵だけを指定できます。", color = Muted, fontSize = 13.sp)
            }
        }
        // The notice appears whenever any individual override exists. The button that resets them
        // all is offered only when the mode is not MANUAL.
        if (DesignStatus.individual(design).isNotEmpty()) {
            Text("個別指定は、共通の選び方を変えても残ります。", color = Muted, fontSize = 12.sp)
            if (settings.selection != ContentSelection.MANUAL) {
                OutlinedButton(
                    onClick = { commonSeasonPanelResetAll(onChange, design) }
                ) {
                    Text("個別指定を整理して、選び方を一致", fontSize = 13.sp)
                }
            }
        }
        // Without a palette role only an add button is shown; with one, each primary color slot
        // gets its own row.
        val palette = design.role("palette")
        if (palette == null) {
            TextButton(onClick = { commonSeasonPanelFirstPalette(onChange, design) }) { Text("色を追加") }
        }
        palette?.let { paletteRole ->
            Text("配色の定義", fontSize = 14.sp)
            design.primaryColors().forEachIndexed { index, slot ->
                val values = resolved.values[paletteRole.id]
                // slotIndex is -1 when there are no resolved values or the slot id is absent.
                // getOrNull(-1) then yields null, so the swatch falls back to 0xFFEEEEEE and the
                // name to an empty string. Example: slotIds [a, b] and slot id c give -1 and the
                // grey swatch.
                val slotIndex = values?.slotIds?.indexOf(slot.id) ?: -1
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(28.dp).background(Color(values?.colors?.getOrNull(slotIndex) ?: 0xFFEEEEEE)))
                    Column(Modifier.weight(1f).padding(start = 8.dp)) {
                        // A slot without a role is named after its position
                        val roleIndex = slot.role.takeIf { it >= 0 } ?: index
                        // Positions are shown one-based. A roleIndex with no entry in colorRoles
                        // gets the extra-color label instead.
                        Text("色${index + 1} · ${SeasonalCompositions.colorRoles.getOrElse(roleIndex) { "追加の色" }}", color = Muted, fontSize = 12.sp)
                        Text((values?.colorNames?.getOrNull(slotIndex) ?: "") + if (slot.isFixed) "（固定）" else "", fontSize = 14.sp)
                    }
                    TextButton(onClick = { picker.value = DesignerSelection("palette", slot.id) }) { Text("色見本") }
                    // Only fixed slots get a button that hands the slot to the helper to follow
                    // the palette again.
                    if (slot.isFixed) {
                        TextButton(onClick = { commonSeasonPanelEditSlotToAuto(onChange, design, paletteRole, slot) }) { Text("配色に合わせる") }
                    }
                }
            }
            Text("色1・色2・色3の名前は、それぞれ文字として追加できます。背景の自動設定は色3（余白色）を使います。", color = Muted, fontSize = 12.sp)
        }
        // listOfNotNull turns the optional motif role into a list of zero or one element, so the
        // row appears only when the role exists.
        listOfNotNull(design.role("motif")).forEach { role ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                val values = resolved.values[role.id]
                // Missing resolved values give an empty id, and the name part stays empty whenever
                // Motifs.find returns null. The individual marker is added for any choice other
                // than auto.
                val motifId = values?.motifId ?: ""
                Text(
                    "絵 · ${Motifs.find(motifId)?.name ?: ""}${if (role.choice != "auto") "（個別）" else ""}",
                    modifier = Modifier.weight(1f),
                    fontSize = 14.sp
                )
                TextButton(onClick = { picker.value = DesignerSelection("motif", role.id) }) { Text("絵を選ぶ") }
                // The reset button is hidden only when choice is auto and followTheme is true
                // together; either condition alone still shows it.
                if (!(role.choice == "auto" && role.followTheme)) {
                    TextButton(onClick = { commonSeasonPanelResetMotif(onChange, design) }) { Text("選び方に合わせる") }
                }
            }
        }
        // Overrides are the motif and palette roles whose followTheme is false, so the header
        // count is at most two.
        val individualItems = listOfNotNull(design.role("motif"), design.role("palette")).filterNot { source -> source.followTheme }
        if (individualItems.isNotEmpty()) {
            DesignerSection("個別の季節設定あり", "${individualItems.size}件") {
                individualItems.forEach { source ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Any kind other than MOTIF is labeled as a palette.
                        val label = if (source.kind == SourceKind.MOTIF) "絵" else "配色"
                        Text(label, modifier = Modifier.weight(1f))
                        TextButton(onClick = {
                            commonSeasonPanelResetSource(onChange, design, source)
                        }) { Text("共通の選び方に戻す") }
                    }
                }
            }
        }
    }
}

/**
 * Not a data class, so two instances with equal category and id are not equal under ==, and each
 * click stores a new instance.
 */
class DesignerSelection(val category: String, val id: String)

/*
 * Renders the editing controls for one design source and reports every edit by handing a modified
 * copy of the source to onChange, never changing the source in place. A when on the source kind
 * chooses the inline controls. A shared timing section follows for most kinds. At most one picker
 * or dialog is then drawn, chosen by selectedKind. Buttons only set selectedKind, while the picker
 * or dialog writes its choice through onChange and resets selectedKind to "" to close itself.
 * Image picking is asynchronous: the chosen document is imported in a coroutine and applied to the
 * latest source and callback.
 */
package net.evnobex.koyominomado.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import net.evnobex.koyominomado.data.CalendarArticles
import net.evnobex.koyominomado.data.Content
import net.evnobex.koyominomado.data.Kind
import net.evnobex.koyominomado.data.Motifs
import net.evnobex.koyominomado.data.SeasonCalendar
import net.evnobex.koyominomado.data.japanZone
import net.evnobex.koyominomado.design.DesignContentResolver
import net.evnobex.koyominomado.design.DesignSource
import net.evnobex.koyominomado.design.SourceKind
import net.evnobex.koyominomado.design.WindowDesign

@Composable
internal fun SourceEditor(
    design: WindowDesign,
    source: DesignSource,
    instant: Instant,
    onChange: (DesignSource) -> Unit,
) {
    // The image-picker callback is registered once and can finish after later recompositions, so
    // it reads these updated holders rather than the source and onChange captured at first
    // composition; otherwise an image import could overwrite newer edits with a stale copy.
    val currentSource by rememberUpdatedState(source)
    val currentOnChange by rememberUpdatedState(onChange)
    // Which picker or dialog is open: "motif", "calendar", "article", "explanation" or "".
    var selectedKind by rememberSaveable { mutableStateOf("") }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Held with remember only, so unlike selectedKind it is not restored when the activity is
    // recreated; it only echoes the last import for display.
    var pickedImage by remember { mutableStateOf("") }
    val imagePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        scope.launch {
            // The result is applied only when the import returns a non-null value, which is stored
            // as the source's choice and also shown below the picker button.
            val changed = importUserImage(context, currentSource.id, uri)
            if (changed != null) {
                pickedImage = changed
                currentOnChange(currentSource.copy(choice = changed))
            }
        }
    }
    // MOTIF and PALETTE delegate entirely to SeasonalSourceEditor, and DATE and SUN get no inline
    // controls, only the timing section below.
    when (source.kind) {
        SourceKind.MOTIF, SourceKind.PALETTE -> SeasonalSourceEditor(design, source, instant, onChange)
        SourceKind.BLOOM -> {
            // When the choice is not a known motif, such as "auto", a generic flower label is
            // shown instead.
            val motifName = Motifs.find(source.choice)?.name ?: "季節の花"
            Text(motifName, fontSize = 16.sp)
            Text("12日でめぐる花の物語です。草花・木々のおまかせとは別に、花だけを選びます。",
                fontSize = 13.sp, color = Muted)
            OutlinedButton(onClick = { selectedKind = "motif" }, modifier = Modifier.fillMaxWidth()) {
                Text("花だけを変更")
            }
            TextButton(onClick = {
                onChange(source.copy(choice = "auto"))
            }) { Text("花だけの指定を戻す") }
        }
        SourceKind.TERM, SourceKind.KOU -> {
            // A negative index means "follow the current calendar"; the reset button stores -1 for
            // this.
            val value = source.index
            val label = when {
                value < 0 -> "現在の暦に合わせる"
                // The index is clamped before lookup, so a stored 30 shows names[23] and never
                // throws; micro-seasons instead use getOrNull and show an empty label when out of
                // range.
                source.kind == SourceKind.TERM -> SeasonCalendar.names[value.coerceIn(0, 23)]
                else -> DesignContentResolver
                    .microSeasons(instant.atZone(japanZone).year)
                    .getOrNull(value)?.name.orEmpty()
            }
            Text(label)
            Row {
                OutlinedButton(onClick = { selectedKind = "calendar" }) { Text("暦を選ぶ") }
                TextButton(onClick = {
                    onChange(source.copy(index = -1))
                }) { Text("現在の暦へ戻す") }
            }
            TextButton(onClick = { selectedKind = "explanation" }) { Text("暦の解説を読む") }
        }
        SourceKind.CUSTOM -> {
            // The typed words are the source's text.
            OutlinedTextField(
                value = source.text,
                onValueChange = {
                    onChange(
                        source.copy(
                            text = it,
                        ),
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("表示する言葉") },
                minLines = 3,
            )
        }
        SourceKind.IMAGE -> {
            Text("選んだ画像は表示用のコピーとして保存します。Androidの設定によってバックアップの対象になります。", fontSize = 12.sp)
            OutlinedButton(onClick = { imagePicker.launch(arrayOf("image/jpeg", "image/png")) }) {
                Text("画像を選ぶ")
            }
            if (pickedImage.isNotBlank()) {
                Text(pickedImage, fontSize = 12.sp)
            }
        }
        SourceKind.MOON -> {
            Text(
                if (source.moonAge < 0f) "対象日時の月を表示します" else "飾りの月を表示します",
                fontSize = 13.sp,
            )
            DesignerToggle("飾りとして月の形を選ぶ", source.moonAge >= 0f) { enabled ->
                onChange(
                    source.copy(
                        moonAge = if (enabled) 14.75f else -1f,
                    ),
                )
            }
            if (source.moonAge >= 0f) {
                DesignerSlider(
                    "月の周期",
                    source.moonAge,
                    0f..29.5f,
                    "日",
                ) { age ->
                    onChange(
                        source.copy(
                            moonAge = age,
                        ),
                    )
                }
            }
        }
        SourceKind.DATE, SourceKind.SUN -> Unit
        SourceKind.BACKGROUND -> {
            // The chip list starts with an extra blank entry, followed by the id of every node
            // reached by walking the design tree from its root.
            val targets = listOf("") + design.root.walk().map { it.id }
            SelectionChips(
                "どの背景の名前を表示するか",
                targets,
                source.backgroundTarget,
                { designNodeName(design, it) },
            ) { target ->
                onChange(source.copy(backgroundTarget = target))
            }
            Text(
                "指定した窓・領域の背景に追従します。名前のない指定色はHEX、透明なら『透明』と表示します。",
                fontSize = 13.sp,
                color = Muted,
            )
        }
        else -> {
            if (source.kind == SourceKind.COLOR_STORY) Text("色の情景を描いた12の便りです。伝統色の名前・説明は「配色の名前・説明」から選べます。", fontSize = 12.sp, color = Muted)
            // Falls back to the automatic label whenever the choice matches no content entry,
            // including the "auto" value set by the reset button.
            val label = Content.find(source.choice)?.title ?: "自動で選ぶ"
            Text(label, fontSize = 16.sp)
            Row {
                OutlinedButton(onClick = { selectedKind = "article" }) { Text("読みものを選ぶ") }
                TextButton(onClick = {
                    onChange(source.copy(choice = "auto"))
                }) { Text("自動へ戻す") }
            }
            if (source.kind == SourceKind.MIX) {
                listOf("季節の便りの割合", "色の便りの割合").forEachIndexed { index, label ->
                    DesignerSlider(label, source.weights.getOrElse(index) { 0 }.toFloat(), 0f..10f, "", 9) { weight ->
                        val changedAt = Instant.now().toEpochMilli()
                        // Always rebuilds a two-slot list, filling missing weights with 0, so it
                        // does not matter how many weights were stored. For example, weights [3]
                        // and the second slider moved to 6.6 give [3, 7].
                        val updated = MutableList(2) { slot -> source.weights.getOrElse(slot) { 0 } }
                        updated[index] = weight.roundToInt()
                        onChange(source.copy(weights = updated))
                    }
                }
            }
            DesignerSection(
                "自動で選ぶ候補を絞る",
                if (source.candidates.isEmpty()) "すべての候補" else "${source.candidates.size}件から",
            ) { kindSection(source, onChange) }
        }
    }
    // An explicit date-time takes precedence in the summary over the pace, and a null pace falls
    // back to following the whole window.
    if (source.kind !in listOf(SourceKind.MOTIF, SourceKind.PALETTE, SourceKind.BACKGROUND)) {
        DesignerSection(
            "いつ変わるか・対象日時",
            when {
                source.at != null -> "日時を指定"
                else -> source.pace?.label ?: "窓全体と同じ"
            },
        ) { timeSection(source, onChange) }
    }
    // Each picker and dialog closes by resetting selectedKind to "". Because selectedKind is
    // saveable, an open picker reappears after activity recreation.
    if (selectedKind == "motif") {
        GroupedMotifPicker(source.choice, instant, { selectedKind = "" }, true) {
            onChange(source.copy(choice = it))
        }
    }
    if (selectedKind == "calendar") {
        // Option keys are index strings, which the picker hands back raw and which are parsed back
        // to an Int on selection.
        val options = if (source.kind == SourceKind.TERM) {
            SeasonCalendar.names.mapIndexed { index, name -> index.toString() to name }
        } else {
            DesignContentResolver
                .microSeasons(instant.atZone(japanZone).year)
                .map { it.index.toString() to "${it.name}（${it.reading}）" }
        }
        // The current index is passed as a string so it can be compared with the option keys; -1
        // is not among the term keys 0 to 23 built here.
        DesignerPicker("指定する${source.kind.label}", options, source.index.toString(), { selectedKind = "" }) { raw ->
            onChange(source.copy(index = raw.toInt()))
        }
    }
    if (selectedKind == "article") {
        // Colour stories list only colour articles and seasonal sources only seasonal ones. Every
        // other kind reaching this picker lists all content entries.
        val filtered = when (source.kind) {
            SourceKind.COLOR_STORY -> Kind.COLOR
            SourceKind.SEASON -> Kind.SEASON
            else -> null
        }
        val options = Content.entries
            .filter { filtered == null || it.kind == filtered }
            .map { it.id to it.title }
        DesignerPicker("読みものを選ぶ", options, source.choice, { selectedKind = "" }) {
            onChange(source.copy(choice = it))
        }
    }
    if (selectedKind == "explanation") {
        // The article is found through the entryId resolved for this source at the given instant.
        // A missing value is looked up as "", and the dialog is drawn only when an entry is found.
        val entry = CalendarArticles.find(
            DesignContentResolver.resolve(design, instant).values[source.id]?.entryId ?: "",
        )
        val resolved = DesignContentResolver.resolve(design, instant).values[source.id]
        // A date that is absent or cannot be parsed becomes null, so the dialog year falls back to
        // the instant's year in the Japan zone. Otherwise the dialog uses the year of the solar
        // term containing that date.
        val date = resolved?.date?.let { value -> runCatching { LocalDate.parse(value) }.getOrNull() }
        if (entry != null) {
            CalendarArticleDialog(
                entry,
                date?.let { SeasonCalendar.forDate(it).term.date.year }
                    ?: instant.atZone(japanZone).year,
            ) { selectedKind = "" }
        }
    }
}

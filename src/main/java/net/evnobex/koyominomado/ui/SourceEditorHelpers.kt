/*
 * Edits DesignSource values for the source editor by handing a copy with some fields replaced to
 * the caller's change callback, never changing the source in place. The callback owns the new
 * value and decides whether it is applied. Small helpers write fixed markers or user text into a
 * MutableState<String>. Image picks go through onImagePicked, which runs the import in the
 * caller's coroutine scope before the stored id reaches the state. The kindSection and timeSection
 * composables draw toggles, choice lists and a date input whose picks lead back into these
 * copy-and-change handlers.
 */
package net.evnobex.koyominomado.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.evnobex.koyominomado.data.ChangePace
import net.evnobex.koyominomado.data.Content
import net.evnobex.koyominomado.data.Kind
import net.evnobex.koyominomado.data.Regions
import net.evnobex.koyominomado.design.DesignSource
import net.evnobex.koyominomado.design.ImageAssetRepository
import net.evnobex.koyominomado.design.SourceKind
import net.evnobex.koyominomado.design.WindowDesign
import kotlin.math.roundToInt

// Top-level helpers of the source editor: the state factories, the change handlers that
// copy a DesignSource with fields replaced, and the composable sections for the candidate,
// pace, date and region choices.

private fun setSourceState(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Copies the image picked for the source id into the app's image store and returns its stored id,
 * which an image source keeps as its choice; null when nothing was picked or the image could not
 * be read.
 */
internal suspend fun importUserImage(context: Context, id: String, uri: Uri?): String? =
    uri?.let { withContext(Dispatchers.IO) { runCatching { ImageAssetRepository(context).import(it) } }.getOrNull() }

// Imports the picked image and leaves its stored id in status; a failed import changes nothing.
private suspend fun pickImage(status: MutableState<String>, context: Context, uri: Uri, preparing: State<Boolean>, outcome: State<String?>) {
    importUserImage(context, "", uri)?.let { setSourceState(status, it) }
}

private fun createSourceState(): MutableState<String> {
    return mutableStateOf("")
}

private fun sourceStateText(state: MutableState<String>): String {
    return state.value
}

private fun sourceStateLabel(state: MutableState<String>): String {
    return state.value
}

/**
 * A null uri returns before anything is launched, so no coroutine starts. The import runs as a
 * child of the given scope, so cancelling that scope also cancels an import that has not finished.
 */
private fun onImagePicked(scope: CoroutineScope, status: MutableState<String>, context: Context, preparing: State<Boolean>, outcome: State<String?>, uri: Uri?) {
    if (uri == null) {
        return
    }
    scope.launch { pickImage(status, context, uri, preparing, outcome) }
}

private fun setMotifState(status: MutableState<String>) {
    setSourceState(status, "motif")
}

/**
 * Moving to "auto" clears candidates and text in the same copy, so neither carries over from an
 * earlier manual choice.
 */
private fun setAutoMode(change: (DesignSource) -> Unit, source: DesignSource) {
    change(
        source.copy(
            choice = "auto",
            candidates = emptyList(),
            text = "",
        ),
    )
}

private fun setCalendarState(status: MutableState<String>) {
    setSourceState(status, "calendar")
}

private fun applyCalendarDefaults(change: (DesignSource) -> Unit, source: DesignSource) {
    change(
        source.copy(
            index = -1,
        ),
    )
}

private fun setExplanationState(status: MutableState<String>) {
    setSourceState(status, "explanation")
}

private fun updateExplanation(change: (DesignSource) -> Unit, source: DesignSource, text: String) {
    // Text longer than 32000 characters is cut to its first 32000 before change runs. For example,
    // a 32010-character paste keeps 32000 characters.
    change(source.copy(text = text.take(32000)))
}

private fun launchImagePicker(launcher: ManagedActivityResultLauncher<Array<String>, Uri?>) {
    launcher.launch(arrayOf("image/*"))
}

private fun applyOptionalScale(change: (DesignSource) -> Unit, source: DesignSource, enabled: Boolean) {
    // The flag only chooses between the two fixed moonAge values shown here. setScale below writes
    // any value it is given, without a range check.
    change(source.copy(moonAge = if (enabled) 14.8f else -1f))
}

private fun setScale(change: (DesignSource) -> Unit, source: DesignSource, scale: Float) {
    change(source.copy(moonAge = scale))
}

/**
 * A blank id returns the whole-window label without searching. An id that design.root cannot find
 * returns the fallback label instead of null, so callers always get a string.
 */
internal fun designNodeName(design: WindowDesign, id: String): String {
    if (id.isBlank()) {
        return "窓全体"
    }
    return design.root.find(id)?.name ?: "参照先なし"
}

private fun updateNote(change: (DesignSource) -> Unit, source: DesignSource, value: String) {
    change(source.copy(label = value))
}

private fun setArticleState(articleState: MutableState<String>) {
    setSourceState(articleState, "article")
}

private fun setArticleMode(change: (DesignSource) -> Unit, source: DesignSource) {
    change(source.copy(choice = "auto"))
}

private fun updateWeight(source: DesignSource, idx: Int, change: (DesignSource) -> Unit, newly: Float) {
    // toMutableList makes a new list, so source.weights is left as it was unless change is called
    // with the copy.
    val list = source.weights.toMutableList()
    // Pads the list to at least two entries with zeros, so index 0 or 1 can be written even when
    // fewer weights are stored.
    while (list.size < 2) {
        list.add(0)
    }
    // newly is rounded to the nearest whole number. Example: stored [] with idx 1 and newly 2.6
    // gives [0, 3], whose sum is 3, so change is called.
    list[idx] = newly.roundToInt()
    // Example: stored [1, 0] with idx 0 and newly 0.4 rounds to [0, 0], whose sum is 0. change is
    // never called and the stored weights stay [1, 0].
    if (list.sum() <= 0) {
        // 合計が 0 以下になる重みは 反映しない
        return
    }
    change(source.copy(weights = list))
}

@Composable
internal fun ColumnScope.kindSection(source: DesignSource, change: (DesignSource) -> Unit) {
    // Only SEASON and COLOR_STORY narrow the list. Every other kind yields null, and then every
    // Content entry is offered.
    val kind = when (source.kind) {
        SourceKind.SEASON -> Kind.SEASON
        SourceKind.COLOR_STORY -> Kind.COLOR
        else -> null
    }
    val targets = Content.entries.filter { kind == null || it.kind == kind }
    targets.forEach { content ->
        val on = content.id in source.candidates
        DesignerToggle(
            label = content.title,
            checked = on,
            onChange = { checked ->
                val next = if (checked) source.candidates + content.id else source.candidates - content.id
                change(source.copy(choice = "auto", candidates = next))
            },
        )
    }
}

@Composable
internal fun ColumnScope.timeSection(source: DesignSource, change: (DesignSource) -> Unit) {
    // The pace choice and its note appear only for kinds missing from this list. The date input
    // below appears for every kind.
    val time = source.kind in listOf(
        SourceKind.TERM,
        SourceKind.KOU,
        SourceKind.DATE,
        SourceKind.MOON,
        SourceKind.SUN,
        SourceKind.CUSTOM,
        SourceKind.IMAGE,
    )
    if (!time) {
        DesignerChoices(
            label = "変わる速さ",
            options = listOf<ChangePace?>(null) + ChangePace.entries,
            selected = source.pace,
            labelOf = { paceLabel(it) },
            pick = { changePace(change, source, it) },
        )
        Text(
            text = "週は月曜日、候・節気はその初日の内容を使います。",
            color = Muted,
            fontSize = 12.sp,
        )
    }
    val atDate = source.at
    // The epoch may be null, and it is stored in at exactly as received.
    SourceDateInput(atDate) { epoch ->
        changeAt(change, source, epoch)
    }
    if (source.kind == SourceKind.SUN) {
        // The blank first option gets the same-as-window label from regionLabel, and the real
        // region ids follow it.
        val candidates = listOf("") + Regions.all.map { it.id }
        val current = source.region
        DesignerChoices(
            label = "地域",
            options = candidates,
            selected = current,
            labelOf = { regionLabel(it) },
            pick = { changeRegion(change, source, it) },
        )
    }
}

private fun paceLabel(p: ChangePace?): String {
    return p?.label ?: "窓全体と同じ"
}

private fun changePace(change: (DesignSource) -> Unit, source: DesignSource, p: ChangePace?) {
    change(
        source.copy(
            pace = p,
        ),
    )
}

private fun changeAt(change: (DesignSource) -> Unit, source: DesignSource, epoch: Long?) {
    change(source.copy(at = epoch))
}

private fun regionLabel(id: String): String {
    // Regions.find is reached only for non-blank ids, so the blank option never triggers a lookup.
    return if (id.isBlank()) "窓全体と同じ" else Regions.find(id).name
}

private fun changeRegion(change: (DesignSource) -> Unit, source: DesignSource, id: String) {
    change(source.copy(region = id))
}

private fun clearMotifState(motifState: MutableState<String>) {
    setSourceState(motifState, "")
}

private fun setStyleMode(change: (DesignSource) -> Unit, source: DesignSource, mode: String) {
    change(source.copy(choice = mode))
}

private fun clearStateText(articleState: MutableState<String>) {
    setSourceState(articleState, "")
}

private fun setCountValue(change: (DesignSource) -> Unit, source: DesignSource, count: String) {
    // count must be a decimal integer string. toInt throws for inputs such as "" or "1.5" before
    // change is called, so the source is left unchanged.
    change(source.copy(index = count.toInt()))
}

private fun clearTextValue(calendarState: MutableState<String>) {
    setSourceState(calendarState, "")
}

private fun setTextValue(change: (DesignSource) -> Unit, source: DesignSource, text: String) {
    change(source.copy(text = text))
}

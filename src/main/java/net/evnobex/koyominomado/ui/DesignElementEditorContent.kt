/*
 * Builds the editor controls for one design element inside a column. Which controls appear depends
 * on the element's kind, on whether the view is summarized, and on whether a source is attached.
 * Each control passes its new value to a helper, along with the element, node, design and
 * onChange. Text elements resolve the design's content at the given instant, so the date and
 * weekday format chips preview real output. The sections come in a fixed order, ending with
 * placement, padding, the visibility and name controls, and a button that hands dialogState to its
 * click helper.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import java.time.Instant
import java.time.LocalDate

import kotlin.math.roundToInt

import net.evnobex.koyominomado.data.japanZone
import net.evnobex.koyominomado.design.Arrangement
import net.evnobex.koyominomado.design.DateFormat
import net.evnobex.koyominomado.design.DesignContentResolver
import net.evnobex.koyominomado.design.DesignElement
import net.evnobex.koyominomado.design.DesignSource
import net.evnobex.koyominomado.design.ElementKind
import net.evnobex.koyominomado.design.Field
import net.evnobex.koyominomado.design.HostSize
import net.evnobex.koyominomado.design.LayoutNode
import net.evnobex.koyominomado.design.Shape
import net.evnobex.koyominomado.design.SourceKind
import net.evnobex.koyominomado.design.SourceSelections
import net.evnobex.koyominomado.design.TextRole
import net.evnobex.koyominomado.design.WeekdayFormat
import net.evnobex.koyominomado.design.WindowDesign

@Composable
fun ColumnScope.DesignElementEditorContent(
    element: DesignElement,
    summarized: Boolean,
    node: LayoutNode,
    onChange: (WindowDesign) -> Unit,
    design: WindowDesign,
    source: DesignSource?,
    instant: Instant,
    updateIndex: Int,
    host: HostSize?,
    onRemove: () -> Unit,
    dialogState: MutableState<Boolean>
) {
    val hostSize = host
    // The toggle reads as on only when the element is visible and not quick-hidden, so a
    // quick-hidden element shows as off even if its visible flag is true.
    if (element.kind != ElementKind.TEXT && !summarized) {
        DesignerToggle("表示する", element.visible && !element.quickHidden) {
            elementVisibilityChanged(element, node, onChange, design, it)
        }
    }
    if (element.kind == ElementKind.TEXT) {
        // The choices are "row", every TextRole name, then "custom". The selected chip is "row"
        // when the row style is inherited, otherwise the role's name, falling back to "custom"
        // when styleRole is null.
        SelectionChips(
            "書式",
            listOf("row") + TextRole.entries.map { it.name } + "custom",
            if (element.inheritRowStyle) "row" else element.styleRole?.name ?: "custom",
            { rowLabelFor(node, it) }
        ) {
            roleModeChanged(element, node, onChange, design, it)
        }
        // Font size is limited to 12 to 48 sp.
        DesignerSlider(
            "文字の大きさ",
            element.fontSize,
            12f..48f,
            "sp"
        ) {
            onFontSizeChanged(element, node, onChange, design, it)
        }
        // The selected source if it is a date, otherwise the first date source used by a token
        val date = source?.takeIf { it.kind == SourceKind.DATE } ?: element.tokens
            .mapNotNull { token -> design.source(token.sourceId) }
            .firstOrNull { it.kind == SourceKind.DATE }
        if (date != null) {
            // All sources are resolved at the host's size, falling back per axis to the design
            // frame when host is null, and only the value for the chosen date source is kept.
            val sourceDate = DesignContentResolver.resolve(
                design,
                instant,
                updateIndex,
                hostSize?.width ?: design.frame.width,
                hostSize?.height ?: design.frame.height
            ).values[date.id]
            // A missing or unparsable date falls back to today in japanZone, so the format
            // previews always have a date to render.
            val current = sourceDate?.date?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
                ?: instant.atZone(japanZone).toLocalDate()
            // With no tokens, the element's own fields are used. Otherwise only fields of tokens
            // bound to this date source count: tokens on the date and another source yield just
            // the date source's fields.
            val fields = element.tokens.takeIf { it.isEmpty() }?.let { element.fields }
                ?: element.tokens
                    .filter { it.sourceId == date.id }
                    .map { it.field }
            // Either a DATE or a TITLE field enables the date format chips, and each chip's label
            // is the current date rendered in that format.
            if (fields.any { it == Field.DATE || it == Field.TITLE }) {
                SelectionChips(
                    "日付の表示形式",
                    DateFormat.entries.toList(),
                    element.dateFormat,
                    { formatDate(current, it) }
                ) {
                    dateFormatChanged(element, node, onChange, design, it)
                }
            }
            if (fields.contains(Field.WEEKDAY)) {
                SelectionChips(
                    "曜日の表示形式",
                    WeekdayFormat.entries.toList(),
                    element.weekdayFormat,
                    { formatWeekday(current, it) }
                ) {
                    weekdayFormatChanged(element, node, onChange, design, it)
                }
            }
        }
        ColorValueEditor("文字色", element.foreground) {
            onForegroundChanged(element, node, onChange, design, it)
        }
    }
    if (source != null) {
        // The source section is wrapped in a lambda so it can be placed either bare or inside a
        // collapsible section.
        val content = @Composable { designElementSourceSection(design, source, instant, onChange, element) }
        // Summarized non-text elements show the source controls with no header. Otherwise the
        // section subtitle is the source summary when summarized, or its label, and the third
        // argument is true only for non-text kinds.
        if (summarized && element.kind != ElementKind.TEXT) {
            content()
        } else {
            DesignerSection(
                "内容を選ぶ",
                if (summarized) SourceSelections.summary(source) else source.label,
                element.kind != ElementKind.TEXT
            ) {
                designElementSection(content)
            }
        }
    }
    // A text element with tokens gets the phrase editor. Without tokens, the field and typography
    // sections below are used instead, but only when a source is attached.
    if (element.kind == ElementKind.TEXT && element.tokens.isNotEmpty()) {
        PhraseEditor(design, element) { designElementEditorUpdate(element, node, onChange, design, it) }
    }
    if (element.kind == ElementKind.TEXT && source != null && element.tokens.isEmpty()) {
        DesignerSection(
            "表示する項目",
            element.fields.joinToString("・", transform = ::fieldLabel)
        ) { designElementSection(source, element, node, design, onChange, onRemove) }
        DesignerSection(
            "書体・行間など",
            if (element.vertical) "縦書き" else "横書き"
        ) { DesignElementEditor(design, node, element, onChange) }
    } else if (element.kind == ElementKind.PALETTE || element.kind == ElementKind.COLOR) {
        if (source != null) {
            // Chip counts are capped by the number of slots: a source with two slots offers 1 and
            // 2.
            val counts = listOf(1, 2, 3).filter { it <= source.slots.size }
            // The current count comes from the explicit slotIds, or from the source's active slots
            // when none are set.
            val selected = element.slotIds.ifEmpty { source.activeSlots }.size
            SelectionChips("見本に出す色数", counts, selected, { "${it}色" }) {
                onSlotCountChanged(element, source, node, onChange, design, it)
            }
        }
        DesignerChoices(
            "形",
            Shape.entries.toList(),
            element.shape,
            Shape::label
        ) {
            onShapeChanged(element, node, onChange, design, it)
        }
        DesignerChoices(
            "並び",
            listOf(Arrangement.ROW, Arrangement.COLUMN, Arrangement.WRAP),
            element.arrangement,
            Arrangement::label
        ) {
            onArrangementChanged(element, node, onChange, design, it)
        }
        DesignerToggle("色名を添える", element.showNames) {
            onShowNamesChanged(element, node, onChange, design, it)
        }
        source?.slots?.forEachIndexed { index, slot ->
            val slotActive = if (element.slotIds.isEmpty()) {
                source.activeSlots.contains(slot)
            } else {
                element.slotIds.contains(slot.id)
            }
            DesignerToggle("色${index + 1}", slotActive) {
                onSlotToggled(element, source, slot, node, onChange, design, it)
            }
        }
        // Ordering appears only with more than one explicit slotId, so it stays hidden while the
        // element relies on the source's active slots.
        if (element.slotIds.size > 1 && source != null) {
            DesignerSection("見本の表示順") {
                slotOrderSection(element, source, node, onChange, design)
            }
        }
    }
    if (element.kind == ElementKind.SUN) {
        // Sun elements reuse the showNames flag for the sunrise and sunset toggle.
        DesignerToggle("日の出・日の入りも表示", element.showNames) {
            onShowNamesChanged(element, node, onChange, design, it)
        }
    }
    if (element.kind != ElementKind.TEXT && source != null) {
        OutlinedButton(
            onClick = { onOutlinedButtonClick(onChange, design, node, element, onRemove) },
            modifier = Modifier.fillMaxWidth(),
            content = addContentNameAndDescriptionLabel
        )
    }
    if (element.kind != ElementKind.TEXT) {
        DesignerSection(
            "置く場所・大きさ",
            if (element.autoPosition) "おまかせ" else "位置を指定",
            true
        ) { DesignElementEditor(element, node, onChange, design) }
    }
    // The summary rounds both paddings to whole dp, so 7.6 shows as 8.
    DesignerSection(
        "この要素の余白・背景",
        "左右 ${element.horizontalPadding.roundToInt()} / 上下 ${element.verticalPadding.roundToInt()} dp"
    ) { designElementAppearance(element, node, onChange, design) }
    // Only the section title depends on the kind; the same controls helper is used for every kind.
    DesignerSection(
        if (element.kind == ElementKind.TEXT) {
            "表示する条件・名前"
        } else {
            "見え方・名前"
        }
    ) { designElementControls(element, summarized, node, onChange, design) }
    TextButton(onClick = { onTextButtonClick(dialogState) }, content = changeContentTypeLabel)
}

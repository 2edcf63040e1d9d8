package net.evnobex.koyominomado.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import net.evnobex.koyominomado.design.DateFormat
import net.evnobex.koyominomado.design.DesignElement
import net.evnobex.koyominomado.design.DesignMutations
import net.evnobex.koyominomado.design.DesignSource
import net.evnobex.koyominomado.design.Field
import net.evnobex.koyominomado.design.LayoutNode
import net.evnobex.koyominomado.design.TextRole
import net.evnobex.koyominomado.design.WeekdayFormat
import net.evnobex.koyominomado.design.WindowDesign

/**
 * Only showIcon is written; the element's other fields are copied unchanged.
 */
internal fun toggleElementFlag(
    element: DesignElement,
    node: LayoutNode,
    update: (WindowDesign) -> Unit,
    design: WindowDesign,
    value: Boolean,
) = designElementEditorUpdate(element, node, update, design, element.copy(showIcon = value))

/**
 * Any mode other than "row" or "custom" must be an exact TextRole name, or valueOf throws
 * IllegalArgumentException.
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
    // find gives null for "row", "custom" or an unknown name, so textStyleRole is cleared instead
    // of throwing as valueOf would.
    val role = TextRole.entries.find { it.name == mode }
    designElementEditorUpdate(element, node, update, design, element.copy(
        styleFollowsRow = mode == "row",
        textStyleRole = role,
    ))
}

/**
 * The float is stored as iconScale.
 */
internal fun elementFloatChanged(
    element: DesignElement,
    node: LayoutNode,
    update: (WindowDesign) -> Unit,
    design: WindowDesign,
    value: Float,
) = designElementEditorUpdate(element, node, update, design, element.copy(iconScale = value))

/**
 * The date must be non-null; !! throws NullPointerException otherwise.
 */
private fun formatDate(date: LocalDate?, dateFormat: DateFormat) = dateFormat.format(date!!)

internal fun dateFormatChanged(
    element: DesignElement,
    node: LayoutNode,
    update: (WindowDesign) -> Unit,
    design: WindowDesign,
    value: DateFormat,
) = designElementEditorUpdate(element, node, update, design, element.copy(dateFormat = value))

/**
 * The date must be non-null; !! throws NullPointerException otherwise.
 */
private fun formatWeekday(date: LocalDate?, weekdayFormat: WeekdayFormat) =
    weekdayFormat.format(date!!)

internal fun weekdayFormatChanged(
    element: DesignElement,
    node: LayoutNode,
    update: (WindowDesign) -> Unit,
    design: WindowDesign,
    value: WeekdayFormat,
) = designElementEditorUpdate(element, node, update, design, element.copy(weekdayFormat = value))

internal fun textChanged(
    element: DesignElement,
    node: LayoutNode,
    update: (WindowDesign) -> Unit,
    design: WindowDesign,
    value: String,
) = designElementEditorUpdate(element, node, update, design, element.copy(text = value))

@Composable
private fun designElementSourceSection(design: WindowDesign, source: DesignSource, today: Instant, update: (WindowDesign) -> Unit, element: DesignElement) {
    val content = remember(update, design) { designElementContent(update, design) }
    SourceEditor(design, source, today, content)
    // The element itself is counted, so only a count above 1 means another element shares this
    // source and would change with it.
    val sharedCount = design.allElements().count { it.sourceId == source.id }
    if (sharedCount > 1) {
        Text("同じ内容を使う絵や文字も一緒に変わります。", color = Muted, fontSize = 12.sp)
        // Keyed on design and element so the click applies to the current design, not a stale one
        // held from an earlier composition.
        val makeIndependent = remember(update, design, element) {
            { update(DesignMutations.independentElement(design, element)) }
        }
        TextButton(onClick = makeIndependent) { Text("これだけ別の内容にする") }
    }
}
@Composable
private fun ColumnScope.designElementSection(content: @Composable () -> Unit) {
    content()
}

private fun fieldLabel(field: Field): CharSequence = field.label

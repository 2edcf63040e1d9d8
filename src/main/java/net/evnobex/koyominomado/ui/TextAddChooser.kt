/*
 * Shows a chooser for adding text items to a window design: a hint, four field buttons, three
 * colour-name swatches, four full-width colour buttons and a section for other text. Each button
 * passes the current design, the selectedId, the onDesignChange callback and onClose to a helper,
 * so every edit leaves through onDesignChange and never through local state. The chooser extends
 * ColumnScope, so it must be called inside a Column. The helper at the end copies an element for a
 * chosen field: description-like fields get the body role, and every other field is bold and
 * limited to one line.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.evnobex.koyominomado.design.DesignElement
import net.evnobex.koyominomado.design.Field
import net.evnobex.koyominomado.design.SourceKind
import net.evnobex.koyominomado.design.TextRole
import net.evnobex.koyominomado.design.WindowDesign

@Composable
internal fun ColumnScope.textAddChooserContent(
    design: WindowDesign,
    selectedId: String,
    onDesignChange: (WindowDesign, String?) -> Unit,
    onClose: () -> Unit,
    stepLabels: List<String>
) {
    // A muted hint saying that items can be reordered left and right or moved to another row.
    Text("項目は左右へ並べ替えたり、別の行へ移動できます。", color = Muted, fontSize = 13.sp)

    // Each Triple holds the source kind, the field and the button label, and it is unpacked in
    // that order below.
    val dateItems = listOf(
        Triple(net.evnobex.koyominomado.design.SourceKind.DATE, net.evnobex.koyominomado.design.Field.DATE, "日付"),
        Triple(net.evnobex.koyominomado.design.SourceKind.DATE, net.evnobex.koyominomado.design.Field.WEEKDAY, "曜日"),
        Triple(net.evnobex.koyominomado.design.SourceKind.TERM, net.evnobex.koyominomado.design.Field.TITLE, "節気の名前"),
        Triple(net.evnobex.koyominomado.design.SourceKind.KOU, net.evnobex.koyominomado.design.Field.TITLE, "候の名前")
    )
    // chunked(2) turns the four entries into two rows of two. An odd count would leave one button
    // alone in the last row, and its weight would stretch it across the full width.
    dateItems.chunked(2).forEach { rowItems ->
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The weight of 1f on each button splits the row evenly, so both buttons in a row are
            // the same width whatever their label length.
            rowItems.forEach { (sourceKind, field, label) ->
                OutlinedButton(
                    onClick = { textAddChooserField(design, selectedId, onDesignChange, onClose, sourceKind, field, label) },
                    modifier = Modifier.weight(1f)
                ) {
                    Text(label)
                }
            }
        }
    }

    // A muted caption that heads the colour-name swatch row.
    Text("色の名前", color = Muted, fontSize = 13.sp, lineHeight = 18.sp)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        // repeat(3) yields steps 0, 1 and 2. The same step picks the swatch content and the add
        // action, so what a button shows and what it adds stay paired.
        repeat(3) { step ->
            OutlinedButton(
                onClick = { addSingleColorAndClose(design, selectedId, step, onDesignChange, onClose) },
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 10.dp)
            ) {
                // The swatch content is built from stepLabels using the current step index.
                swatchColumnContent(step, stepLabels)
            }
        }
    }
    // Each label is built from a base word plus the same colour suffix, for example "日付" followed
    // by "（色）".
    OutlinedButton(onClick = { backgroundColorChooser(design, selectedId, onDesignChange, onClose) }, modifier = Modifier.fillMaxWidth()) { Text(buildString { append("日付"); append("（色）") }) }
    OutlinedButton(onClick = { addFirstTwoColorNames(design, selectedId, onDesignChange, onClose) }, modifier = Modifier.fillMaxWidth()) { Text(buildString { append("節気"); append("（色）") }) }
    OutlinedButton(onClick = { addFirstThreeColorNames(design, selectedId, onDesignChange, onClose) }, modifier = Modifier.fillMaxWidth()) { Text(buildString { append("候"); append("（色）") }) }
    OutlinedButton(onClick = { addColorAndMotifText(design, selectedId, onDesignChange, onClose) }, modifier = Modifier.fillMaxWidth()) { Text(buildString { append("ふりがな"); append("（色）") }) }

    // The remaining options are grouped under a section heading and receive the same design,
    // selection and callbacks as the buttons above.
    DesignerSection("説明・その他の文字") {
        designerSectionContent(design, selectedId, onDesignChange, onClose)
    }

}

// Description-like fields take the body text role; all other fields get the two flags set.
internal fun textAddChooserField(field: net.evnobex.koyominomado.design.Field, label: String, element: net.evnobex.koyominomado.design.DesignElement) = element.copy(name = label, fields = listOf(field), styleRole = if (field in listOf(net.evnobex.koyominomado.design.Field.DESCRIPTION, net.evnobex.koyominomado.design.Field.BODY, net.evnobex.koyominomado.design.Field.TAGLINE)) net.evnobex.koyominomado.design.TextRole.BODY else null, bold = field !in listOf(net.evnobex.koyominomado.design.Field.DESCRIPTION, net.evnobex.koyominomado.design.Field.BODY, net.evnobex.koyominomado.design.Field.TAGLINE), maxLines = if (field !in listOf(net.evnobex.koyominomado.design.Field.DESCRIPTION, net.evnobex.koyominomado.design.Field.BODY, net.evnobex.koyominomado.design.Field.TAGLINE)) 1 else 0)

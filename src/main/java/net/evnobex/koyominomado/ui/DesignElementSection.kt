/*
 * Edits the designer settings of one element inside a layout node. Most controls build a changed
 * copy of the element and pass it, with the node, the design and onChange, to
 * designElementEditorUpdate. The split button instead rewrites the node through the design root,
 * passes the new design to onChange and then calls onDone. Field ordering and splitting appear
 * only when the element holds more than one field, slot toggles only for palette sources, and the
 * color marker only for a single real slot shown as a horizontal title.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import java.util.Collections
import net.evnobex.koyominomado.design.CommonDesign
import net.evnobex.koyominomado.design.DesignElement
import net.evnobex.koyominomado.design.DesignPresets
import net.evnobex.koyominomado.design.DesignSource
import net.evnobex.koyominomado.design.Field
import net.evnobex.koyominomado.design.LayoutNode
import net.evnobex.koyominomado.design.SourceKind
import net.evnobex.koyominomado.design.WindowDesign

/** Designer section of the element editor: shown field, field order, palette slots and color marker. */
@Composable
internal fun ColumnScope.designElementSection(
    source: DesignSource,
    element: DesignElement,
    node: LayoutNode,
    design: WindowDesign,
    onChange: (WindowDesign) -> Unit,
    onDone: () -> Unit,
) {
    val fields = DesignPresets.fields(source.kind)
    // An element with no fields shows TITLE as selected. Picking a field also renames the element
    // and sets maxLines to 0 for body, description and tagline, or to 1 for any other field.
    val single = element.fields.firstOrNull() ?: Field.TITLE

    // What text this part shows; choosing one replaces the whole field list.
    SelectionChips(
        "表示する文字",
        fields,
        single,
        { it.label },
        { field ->
            designElementEditorUpdate(
                element, node, onChange, design,
                element.copy(
                    fields = listOf(field),
                    name = "${source.kind.label}・${field.label}",
                    maxLines = if (listOf(Field.BODY, Field.DESCRIPTION, Field.TAGLINE).contains(field)) 0 else 1,
                ),
            )
        },
    )

    // When a part holds several fields, allow moving them up or splitting them into their own areas.
    if (element.fields.size > 1) {
        element.fields.forEachIndexed { index, fieldInList ->
            Row(
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(text = fieldInList.label, fontSize = 13.sp, modifier = Modifier.weight(1f))
                TextButton(
                    onClick = {
                        val moved = element.fields.toMutableList().also {
                            // The button is disabled at index 0, so index - 1 is never negative.
                            // For example, pressing ↑ on BODY in [TITLE, BODY] gives [BODY,
                            // TITLE].
                            Collections.swap(it, index, index - 1)
                        }
                        designElementEditorUpdate(element, node, onChange, design, element.copy(fields = moved))
                    },
                    enabled = index > 0,
                ) { Text("↑") }
            }
        }
    }
    if (element.fields.size > 1) {
        // onDone runs only after the split design has been passed to onChange.
        TextButton(
            onClick = {
                onChange(
                    design.copy(
                        root = design.root.edit(node.id) { n -> CommonDesign.splitFields(n, element) },
                    ),
                )
                onDone()
            },
        ) { Text("項目を一つずつ別の領域に分ける") }
    }

    // One toggle per palette slot; an empty slot list means every slot is used.
    if (source.kind == SourceKind.PALETTE) {
        source.slots.forEachIndexed { index, slot ->
            val label = "色${index + 1}の名前を参照"
            // A slot shows as on when the element lists no slots or lists this slot.
            DesignerToggle(
                label, element.slotIds.isEmpty() || element.slotIds.contains(slot.id),
            ) { on ->
                val base = element.slotIds.ifEmpty { source.slots.map { it.id } }
                // Turning a slot off from the "all slots" state expands the empty list first. With
                // slots a, b, c and no stored ids, turning off b stores [a, c].
                val ids = when {
                    // Turning a slot on drops the "none" marker and any duplicate id.
                    on -> (base + slot.id).filter { it != "none" }.distinct()
                    else -> base - slot.id
                }
                // An empty result is stored as ["none"] so it is not read back as "every slot".
                // For example, turning off a in [a] stores ["none"].
                designElementEditorUpdate(
                    element, node, onChange, design,
                    element.copy(slotIds = ids.ifEmpty { listOf("none") }),
                )
            }
        }
    }

    // A color swatch beside the name, offered only for a single horizontal palette name.
    if (source.kind == SourceKind.PALETTE &&
        element.slotIds.size == 1 &&
        element.slotIds.single() != "none" &&
        element.fields == listOf(Field.TITLE) && !element.vertical
    ) {
        // The toggle only flips showColorMarker; the conditions above decide whether it is offered
        // at all.
        DesignerToggle(
            "名前の横に色見本を添える",
            element.showColorMarker,
        ) { on -> designElementEditorUpdate(element, node, onChange, design, element.copy(showColorMarker = on)) }
    }

}

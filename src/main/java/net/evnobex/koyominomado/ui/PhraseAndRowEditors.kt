/*
 * Provides Compose editors for a design element's text tokens and for the chips of one layout row.
 * PhraseEditor shows each token as an editable field with buttons to move it left or delete it,
 * and adds tokens either directly or through a dialog listing the design's sources. Every edit
 * builds a new DesignElement copy and hands it to onChange. TextRowItems passes the row's text
 * elements to TextRowChips, along with a position map kept per node id and the latest move
 * callback.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Collections
import net.evnobex.koyominomado.design.DesignElement
import net.evnobex.koyominomado.design.DesignPresets
import net.evnobex.koyominomado.design.ElementKind
import net.evnobex.koyominomado.design.Field
import net.evnobex.koyominomado.design.LayoutNode
import net.evnobex.koyominomado.design.ResolvedDesign
import net.evnobex.koyominomado.design.SourceKind
import net.evnobex.koyominomado.design.TextToken
import net.evnobex.koyominomado.design.WindowDesign

@Composable
fun PhraseEditor(
    element: DesignElement,
    design: WindowDesign,
    onChange: (DesignElement) -> Unit,
) {
    // Remembered flag that shows the add-token dialog; it is reset when the dialog closes and
    // after any choice in it.
    var showAdd by remember { mutableStateOf(false) }
    Column {
        // Tokens are edited by index. A typed value is cut to its first 500 characters, so pasting
        // 600 characters stores 500.
        element.tokens.forEachIndexed { index, token ->
            OutlinedTextField(
                value = token.literal,
                onValueChange = { value ->
                    onChange(element.copy(tokens = element.tokens.mapIndexed { tokenIndex, item -> if (tokenIndex == index) item.copy(literal = value.take(500)) else item }))
                },
                singleLine = true,
            )
            Row {
                if (index > 0) {
                    // Swaps the token with the one before it, e.g. index 2 with index 1. The first
                    // token gets no button, since index - 1 would be -1.
                    TextButton(onClick = { onChange(element.copy(tokens = element.tokens.toMutableList().also { tokens -> Collections.swap(tokens, index, index - 1) })) }) { Text("←") }
                }
                TextButton(onClick = {
                    val remaining = element.tokens.toMutableList().also { it.removeAt(index) }
                    // An element always keeps at least one (empty) text token.
                    onChange(element.copy(tokens = remaining.ifEmpty { listOf(TextToken(literal = "")) }))
                }) { Text("×") }
            }
        }
    }
    Row {
        TextButton(onClick = { showAdd = true }) { Text("文字を追加") }
        // Appends a literal "、" token without opening the dialog.
        TextButton(onClick = { onChange(element.copy(tokens = element.tokens + TextToken(literal = "、"))) }) { Text("「、」を追加") }
    }
    if (showAdd) {
        DesignerDialog("", close = { showAdd = false }) {
            // Image and bloom sources offer nothing. Palette sources offer one token per slot,
            // labelled by 1-based position, so the first slot reads 色1.
            design.sources
                .filter { it.kind !in listOf(SourceKind.IMAGE, SourceKind.BLOOM) }
                .forEach { source ->
                    if (source.kind == SourceKind.PALETTE) {
                        source.slots.forEachIndexed { index, slot ->
                            TextButton(onClick = {
                                onChange(element.copy(tokens = element.tokens + TextToken(source.id, slotId = slot.id)))
                                showAdd = false
                            }) { Text("色${index + 1}の名前") }
                        }
                    } else {
                        // Other sources offer their kind's preset fields, except body, description
                        // and source.
                        DesignPresets.fields(source.kind)
                            .filter { it !in listOf(Field.BODY, Field.DESCRIPTION, Field.SOURCE) }
                            .forEach { field ->
                                TextButton(onClick = {
                                    onChange(element.copy(tokens = element.tokens + TextToken(source.id, field)))
                                    showAdd = false
                                }) { Text("${source.label}・${field.label}") }
                            }
                    }
                }
        }
    }
}

@Composable
fun TextRowItems(
    node: LayoutNode,
    resolved: ResolvedDesign,
    selected: String,
    choose: (String) -> Unit,
    move: (String, String) -> Unit,
) {
    // Only TEXT elements become chips, and other kinds are left out of the row.
    val textElements = node.elements.filter { it.kind == ElementKind.TEXT }
    // A fresh map is created when node.id changes. LinkedHashMap keeps entries in insertion order.
    val positions = remember(node.id) { LinkedHashMap<String, Rect>() }
    // Wrapping move in state lets callbacks that outlive a recomposition still read the newest
    // lambda.
    val currentMove = rememberUpdatedState(move)
    Text("タップで調整・長押しで並べ替え", color = Muted, fontSize = 12.sp)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        TextRowChips(textElements, selected, positions, currentMove, choose, resolved)
    }
}

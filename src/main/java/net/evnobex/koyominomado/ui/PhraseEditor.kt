/*
 * Edits the ordered token list of a phrase element and reports each change through the update
 * callback. Every edit builds a new DesignElement with one of the private copy helpers at the
 * bottom and passes it to update; nothing is changed in place. The screen shows only what e holds,
 * so an edit appears once the caller passes the new element back in. A local flag opens a dialog
 * that lists each source with every Field entry, and picking one appends a source token.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.evnobex.koyominomado.design.DesignElement
import net.evnobex.koyominomado.design.Field
import net.evnobex.koyominomado.design.TextToken
import net.evnobex.koyominomado.design.WindowDesign

// Edits the tokens of a phrase element. Literal tokens get a text field, source tokens a
// label, and every token gets two buttons; a picker dialog adds source tokens.
@Composable
fun PhraseEditor(
    d: WindowDesign,
    e: DesignElement,
    update: (DesignElement) -> Unit,
) {
    // Holds whether the source picker dialog is open; remember keeps the flag across
    // recompositions.
    val adding = remember {
        mutableStateOf(
            value = false
        )
    }
    Text(
        text = "動く項目と、つなぎの文字で文章を作ります。間隔は自動では入りません。",
        color = Muted,
        fontSize = 13.sp
    )
    e.tokens.forEachIndexed { index, token ->
        Column(modifier = Modifier) {
            // A token with no sourceId is treated as fixed connecting text, so it is edited
            // directly; any other token only shows what it refers to.
            if (token.sourceId.isEmpty()) {
                OutlinedTextField(
                    value = token.literal,
                    onValueChange = remember(update, e, index) { { value -> update(e.withTokenLiteral(index, value)) } },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("つなぎの文字") },
                )
            } else {
                val source = d.source(token.sourceId)
                val sourceLabel = source?.let {
                    // The slot number is the slot's position plus one, so the third slot shows as
                    // 3; a slotId that matches no slot gives -1 + 1 = 0.
                    if (token.slotId.isNotBlank()) "色" + (it.slots.indexOfFirst { slot -> slot.id == token.slotId } + 1) else it.label
                } ?: "参照先なし"
                Text(
                    text = "［$sourceLabel・${token.field.label}］",
                    color = Moss,
                    fontSize = 14.sp
                )
            }
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                TextButton(
                    onClick = remember(e, index, update) { { update(e.movePhraseToken(index, -1)) } },
                    enabled = index > 0,
                ) { Text("前へ") }
                TextButton(
                    onClick = remember(e, index, update) { { update(e.removePhraseToken(index)) } },
                ) { Text("削除") }
            }
        }
    }
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        OutlinedButton(onClick = { adding.value = true }) { Text("項目を足す") }
        // Adds an empty-source token, which the loop above renders as an editable text field.
        val add = remember(update, e) {
            {
                update(
                    e.appendPhraseToken(
                        TextToken(
                            literal = "｜"
                        )
                    )
                )
            }
        }
        TextButton(onClick = add) { Text("つなぎ") }
    }
    if (adding.value) {
        // Closing only hides the dialog and leaves the tokens unchanged.
        val close = remember { { adding.value = false } }
        DesignerDialog("文章に入れる項目", close) {
            for (source in d.sources) {
                Text(
                    text = source.label,
                    color = Muted,
                    fontSize = 13.sp
                )
                for (field in Field.entries) {
                    Text(
                        text = field.label,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Each pick appends one token and closes the dialog, so adding
                                // another token means opening it again.
                                update(
                                    e.appendPhraseToken(
                                        TextToken(
                                            sourceId = source.id,
                                            field = field
                                        )
                                    )
                                )
                                adding.value = false
                            }
                            .padding(vertical = 10.dp),
                        fontSize = 16.sp
                    )
                }
            }
        }
    }
}

// Token edits of a phrase element; each returns a copy with the tokens changed at index.
private fun DesignElement.withTokenLiteral(index: Int, literal: String) =
    copy(tokens = tokens.mapIndexed { i, token -> if (i == index) token.copy(literal = literal) else token })

/**
 * Removes the token and reinserts it at index + by. For [A, B, C], index 2 and by -1, this gives
 * [A, B] and then [A, C, B]. There is no bounds check, so callers must keep the target in range.
 */
private fun DesignElement.movePhraseToken(index: Int, by: Int) =
    copy(tokens = tokens.toMutableList().also { it.add(index + by, it.removeAt(index)) })

/**
 * Only the token at that position is dropped; an index outside the list leaves the tokens
 * unchanged.
 */
private fun DesignElement.removePhraseToken(index: Int) =
    copy(tokens = tokens.filterIndexed { i, _ -> i != index })

/**
 * New tokens always go at the end of the list.
 */
private fun DesignElement.appendPhraseToken(token: TextToken) = copy(tokens = tokens + token)

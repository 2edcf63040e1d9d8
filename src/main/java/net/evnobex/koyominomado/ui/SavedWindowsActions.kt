/*
 * Adds three text buttons for one saved design to a flow row: copy, rename and delete. Copy hands
 * the design straight to its callback. Rename and delete only set their shared flags to true, for
 * the caller to act on. The occupied set of placed panel indices decides whether delete can be
 * used.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import net.evnobex.koyominomado.design.WindowDesign

@Composable
fun FlowRowScope.SavedWindowsActions(
    design: WindowDesign,
    occupied: Set<Int>,
    naming: MutableState<Boolean>,
    deleting: MutableState<Boolean>,
    onCopy: (WindowDesign) -> Unit,
) {
    TextButton(
        onClick = { onCopy(design) },
        modifier = Modifier.semantics {
            contentDescription = "${design.title}を複製する。"
        },
    ) { Text("複製") }
    TextButton(
        onClick = { naming.value = true },
        modifier = Modifier.semantics {
            contentDescription = "${design.title}の名前を変更する。"
        },
    ) { Text("名前変更") }
    // Delete is disabled while any panel of the design is placed on the home screen, that is,
    // while occupied is non-empty. The accessibility description then gives that reason instead of
    // the action.
    TextButton(
        enabled = occupied.isEmpty(),
        onClick = { deleting.value = true },
        modifier = Modifier.semantics {
            contentDescription = if (occupied.isEmpty()) {
                "${design.title}を削除する。"
            } else {
                "${design.title}はホームに配置中のため削除できません。"
            }
        },
    ) { Text("削除") }
}

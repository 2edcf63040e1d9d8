/*
 * Shows a blocking save-conflict prompt in two overloads, one built from a
 * WindowSaveConflictException and one from a plain message. Both draw a Material 3 AlertDialog
 * whose filled primary button calls onSaveAsNew, and every other choice goes back through the
 * caller's callbacks. No state lives here, so the caller decides when the dialog appears and
 * disappears.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import net.evnobex.koyominomado.design.WindowSaveConflictException

/**
 * A null exception message gives an empty body, and the two secondary buttons sit side by side in
 * one Row.
 */
@Composable
internal fun SaveConflictDialog(
    conflict: WindowSaveConflictException,
    onSaveAsNew: () -> Unit,
    onContinueEditing: () -> Unit,
    onDiscardAndClose: () -> Unit
) {
    AlertDialog(
        // Outside taps and back presses leave the dialog open; the user must pick a button.
        onDismissRequest = {},
        title = { Text("保存できませんでした") },
        text = { Text(conflict.message.orEmpty()) },
        confirmButton = {
            Button(onClick = onSaveAsNew) { Text("別の窓として保存") }
        },
        dismissButton = {
            Row {
                TextButton(onClick = onContinueEditing) { Text("編集を続ける") }
                TextButton(onClick = onDiscardAndClose) { Text("破棄して閉じる") }
            }
        }
    )
}

@Composable
fun SaveConflictDialog(
    message: String,
    onContinue: () -> Unit,
    onSaveAsNew: () -> Unit,
    onDiscard: (() -> Unit)? = null,
) {
    // Dismissing runs onContinue, unlike the other overload. The discard button appears only when
    // onDiscard is non-null, and the appended line can make the body scroll.
    AlertDialog(
        onDismissRequest = onContinue,
        confirmButton = {
            Column(horizontalAlignment = Alignment.End) {
                Button(onClick = onSaveAsNew) { Text("別の窓として保存(推奨)") }
                TextButton(onClick = onContinue) { Text("元の窓のまま保存") }
                if (onDiscard != null) {
                    TextButton(onClick = onDiscard) { Text("保存しない(永久に失う)") }
                }
            }
        },
        title = { Text("保存の競合") },
        text = {
            Text(
                message + "\n別の窓として保存すると「自分の窓」で確認できます。",
                modifier = Modifier.verticalScroll(rememberScrollState()),
            )
        },
    )
}

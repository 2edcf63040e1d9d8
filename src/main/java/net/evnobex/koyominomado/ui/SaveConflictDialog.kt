package net.evnobex.koyominomado.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import net.evnobex.koyominomado.design.WindowSaveConflictException

/**
 * Shows why a save hit a conflict and offers three exits; each callback is expected to close or
 * replace the dialog, since it has no dismiss path of its own.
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
                // Keeps the unsaved edits and only leaves the dialog.
                TextButton(onClick = onContinueEditing) { Text("編集を続ける") }
                // Drops the unsaved edits.
                TextButton(onClick = onDiscardAndClose) { Text("破棄して閉じる") }
            }
        }
    )
}

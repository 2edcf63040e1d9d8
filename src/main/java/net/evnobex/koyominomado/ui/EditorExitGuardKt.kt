package net.evnobex.koyominomado.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Null means no guard is provided, so consumers must handle its absence.
 */
internal val LocalEditorExitGuard = staticCompositionLocalOf<EditorExitGuard?> { null }

@Composable
internal fun UnsavedChangesDialog(guard: EditorExitGuard) {
    // The dialog shows only while a request is pending; confirm or cancel clears it and hides the
    // dialog.
    if (guard.pending == null) return
    AlertDialog(
        onDismissRequest = guard::cancel,
        confirmButton = { TextButton(guard::confirm) { Text("破棄") } },
        dismissButton = { TextButton(guard::cancel) { Text("戻る") } },
        title = { Text("変更を破棄しますか？") },
        text = { Text(guard.error.ifBlank { "未保存の変更は破棄されます。保存した内容は残ります。" }) })
}

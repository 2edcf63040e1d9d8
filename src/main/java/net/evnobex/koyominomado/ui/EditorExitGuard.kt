/*
 * Holds back an action while the registered editor has unsaved changes, until the user agrees to
 * discard them. An editor registers a token with a dirtiness check and a discard callback. request
 * then either runs the action at once or parks it as pending. Because pending and error are
 * Compose state, UnsavedChangesDialog shows while an action is parked and routes its buttons to
 * confirm or cancel.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import net.evnobex.koyominomado.design.EditorPresentation
import net.evnobex.koyominomado.design.WindowDesign
import net.evnobex.koyominomado.design.WindowRepository

internal class EditorExitGuard {
    private var owner: Any? = null
    private var isDirty: () -> Boolean = { false }
    private var discard: () -> Unit = {}
    var pending by mutableStateOf<(() -> Unit)?>(null); private set
    private var pendingDiscard: (() -> Unit)? = null
    private var onCancel: (() -> Unit)? = null
    var error by mutableStateOf(""); private set

    fun register(token: Any, dirty: () -> Boolean, onDiscard: () -> Unit) {
        owner = token; isDirty = dirty; discard = onDiscard
    }

    fun unregister(token: Any) {
        // Compares by identity, so an editor that leaves after another has registered does not
        // clear the newer registration.
        if (owner === token) { owner = null; isDirty = { false }; discard = {} }
    }

    fun request(onCancel: (() -> Unit)? = null, fallbackDiscard: (() -> Unit)? = null, action: () -> Unit) {
        // A dirty registered editor takes precedence, and the fallback applies only otherwise.
        // With neither, the action runs immediately without a dialog.
        val discardAction = if (isDirty()) discard else fallbackDiscard
        if (discardAction != null) {
            pending = action
            pendingDiscard = discardAction
            this.onCancel = onCancel
            error = ""
        } else action()
    }

    // Asks before replacing a draft that has no saved version or differs from it.
    fun requestDraftReplacement(repository: WindowRepository, onCancel: () -> Unit, action: () -> Unit) {
        val draft = repository.draft(); val saved: WindowDesign? = draft?.let { repository.get(it.id) }
        // The fallback exists only when a draft is unsaved or changed. It passes the saved
        // version, possibly null, to discardDraft.
        request(onCancel, draft?.takeIf { saved == null || EditorPresentation.changed(it, saved) }?.let { { repository.discardDraft(saved) } }, action)
    }

    /**
     * onCancel is read before the fields are cleared, so it runs after the state is reset.
     */
    fun cancel() { val onCancel = onCancel; pending = null; pendingDiscard = null; this.onCancel = null; error = ""; onCancel?.invoke() }
    /**
     * A failed discard keeps the action pending and shows the exception message, or a fixed text,
     * in the dialog.
     */
    fun confirm() { pending?.let { action -> val failure = runCatching { pendingDiscard?.invoke() }.exceptionOrNull(); if (failure == null) { pending = null; pendingDiscard = null; onCancel = null; error = ""; action() } else error = failure.message ?: "変更を破棄できませんでした。" } }
}

internal val LocalEditorExitGuard = staticCompositionLocalOf<EditorExitGuard?> { null }

@Composable
internal fun UnsavedChangesDialog(guard: EditorExitGuard) {
    if (guard.pending == null) return
    AlertDialog(
        onDismissRequest = guard::cancel,
        confirmButton = { TextButton(guard::confirm) { Text("破棄") } },
        dismissButton = { TextButton(guard::cancel) { Text("戻る") } },
        title = { Text("変更を破棄しますか？") },
        text = { Text(guard.error.ifBlank { "未保存の変更は破棄されます。保存した内容は残ります。" }) })
}

/*
 * Wraps editWarning as a (String) -> Unit callback: it binds the quick items, photo picker
 * launcher and three state holders once, then forwards them with each invoked key.
 */
package net.evnobex.koyominomado.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import net.evnobex.koyominomado.design.QuickItem

internal class QuickEditWarningAction(
    private val content: List<QuickItem>,
    private val photoPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val photoSource: MutableState<String>,
    private val selected: MutableState<String>,
    private val advanced: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(key: String) {
        editWarning(content, photoPicker, photoSource, selected, advanced, key)
    }
}

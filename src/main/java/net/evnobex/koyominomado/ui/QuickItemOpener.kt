/*
 * Opens a row's item by passing the content list, photo picker, non-null photo source and
 * selection states, and the item's key to openQuickItem.
 */
package net.evnobex.koyominomado.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import net.evnobex.koyominomado.design.QuickItem

/**
 * 行本体の opener lambda。
 */
internal class QuickItemOpener(
    private val item: QuickItem,
    private val content: List<QuickItem>,
    private val photoPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val photoSource: MutableState<String>,
    private val selected: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        openQuickItem(content, photoPicker, photoSource, selected, item.key)
    }
}

/*
 * Draws one child-list row for a given index. It reads the item, derives a day or night prefix
 * from the visibility of the item's selected elements, and joins their resolved field values into
 * a summary. It then hands the row a switch toggle and an opener built from the same constructor
 * states. Nothing is kept between calls, so each call builds new ItemEnabledToggle and ItemOpener
 * objects.
 */
package net.evnobex.koyominomado.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import net.evnobex.koyominomado.design.DesignContentResolver
import net.evnobex.koyominomado.design.QuickDesign
import net.evnobex.koyominomado.design.QuickItem
import net.evnobex.koyominomado.design.ResolvedDesign
import net.evnobex.koyominomado.design.Visibility
import net.evnobex.koyominomado.design.WindowDesign

/** 子リストの各行を描く処理。表示時間帯と各要素の値を詳細文にまとめて
 *  QuickContentRow に渡す。 */
internal class ItemsContent(
    private val items: List<QuickItem>,
    private val d: WindowDesign,
    private val busy: Boolean,
    private val design: WindowDesign,
    private val frameLocked: Boolean,
    private val session: DesignEditSession,
    private val discarded: MutableState<Boolean>,
    private val change: (WindowDesign) -> Unit,
    private val content: List<QuickItem>,
    private val photoSource: MutableState<String?>,
    private val photoPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val selected: MutableState<String?>,
    private val resolved: ResolvedDesign,
    private val error: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val it = items[index]
        // NIGHT is tested first; an item with no selected elements gets no tag.
        val selectedElements = it.selectedElements()
        // Example: two selected elements, both NIGHT, give "夜に表示 · ". One NIGHT and one DAY give
        // no prefix.
        val nightTag = when {
            selectedElements.isEmpty() -> ""
            selectedElements.all { e -> e.whenVisible == Visibility.NIGHT } -> "夜に表示 · "
            selectedElements.all { e -> e.whenVisible == Visibility.DAY } -> "昼に表示 · "
            else -> ""
        }
        // Inside flatMap, it is the element, not the row item. Only the value half of each field
        // pair is kept, so values A and B after a night prefix read "夜に表示 · A · B".
        val detail = nightTag + selectedElements.flatMap {
            DesignContentResolver.fields(it, resolved).map { (_, v) -> v }
        }.joinToString(" · ")
        // The colors row shows the colour label from d instead of the detail text, and every row
        // is disabled while busy.
        QuickContentRow(
            item = it,
            summary = if (it.key == "colors") QuickDesign.colorNames(d).label else detail,
            enabled = !busy,
            edit = ItemEnabledToggle(
                d, it, design, busy, frameLocked, session, change, error, discarded
            ),
            photo = ItemOpener(
                it, content, photoPicker, photoSource, selected
            )
        )
    }
}

/*
 * Renders one row of a lazy list of quick items, chosen by index. It builds a short summary text
 * for the row, then passes it two remembered helper objects: a QuickItemEnabledToggle as edit and
 * a QuickItemOpener as photo. The class holds the editor's shared state and gives each helper only
 * the parts it needs.
 */
package net.evnobex.koyominomado.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import net.evnobex.koyominomado.design.DesignContentResolver
import net.evnobex.koyominomado.design.QuickDesign
import net.evnobex.koyominomado.design.QuickItem
import net.evnobex.koyominomado.design.ResolvedDesign
import net.evnobex.koyominomado.design.WindowDesign

internal class QuickItemsContent(
    private val items: List<QuickItem>,
    private val d: WindowDesign,
    private val busy: Boolean,
    private val design: WindowDesign,
    private val frameLocked: Boolean,
    private val session: DesignEditSession,
    private val discarded: MutableState<Boolean>,
    private val change: (WindowDesign) -> Unit,
    private val content: List<QuickItem>,
    private val photoSource: MutableState<String>,
    private val photoPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val selected: MutableState<String>,
    private val resolved: ResolvedDesign,
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items; a value out of range throws before anything is drawn.
        val item = items[index]
        // The colors item shows a label from the color names of d. Any other item joins the second
        // value of every field from its selected elements. For example, fields ("a","X") and
        // ("b","Y") give "X · Y", and no fields give an empty string.
        val summary =
            if (item.key == "colors") {
                QuickDesign.colorNames(d, true).label
            } else {
                item
                    .selectedElements()
                    .flatMap { DesignContentResolver.fields(it, resolved) }
                    .map { it.second }
                    .joinToString(" · ")
            }
        QuickContentRow(
            item = item,
            summary = summary,
            enabled = !busy,
            edit =
                remember(design, busy, frameLocked, session, discarded, change, d, item) {
                    QuickItemEnabledToggle(
                        d = d,
                        item = item,
                        design = design,
                        busy = busy,
                        frameLocked = frameLocked,
                        session = session,
                        discarded = discarded,
                        change = change,
                        error = error,
                    )
                },
            photo =
                remember(content, photoSource, photoPicker, selected, item) {
                    QuickItemOpener(
                        item = item,
                        content = content,
                        photoSource = photoSource,
                        photoPicker = photoPicker,
                        selected = selected,
                    )
                },
        )
    }
}

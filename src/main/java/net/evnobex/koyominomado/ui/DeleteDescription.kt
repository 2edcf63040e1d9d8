/*
 * Builds the delete button's accessibility semantics: a description naming the design's title,
 * plus a disabled mark whenever the occupied set holds any entry.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled

import net.evnobex.koyominomado.design.WindowDesign

/** 削除ボタンの説明。 */
internal class DeleteDescription(
    private val design: WindowDesign,
    private val occupied: Set<Int>,
) {
    operator fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "削除する：${design.title}"
        // 使用中の枠があるときは無効として扱う。
        if (occupied.isNotEmpty()) semantics.disabled()
    }
}

/*
 * Renders one saved design's action row: an outlined edit button that passes the design to open,
 * then a place button that passes it to place. Both buttons carry accessibility descriptions that
 * contain the design's title.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

import net.evnobex.koyominomado.design.CommonDesign
import net.evnobex.koyominomado.design.WindowDesign

/** 保存済みの窓1件の編集・配置ボタン行。 */
internal class WindowActions(
    /** 編集を開く処理。 */
    private val open: (WindowDesign) -> Unit,
    private val design: WindowDesign,
    private val place: (WindowDesign, Int) -> Unit,
    /** 配置先の番号。null のときは複製を0番に配置する。 */
    private val next: Int?,
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        OutlinedButton(
            // 複数枚の組のときは組ごと編集する文言にする。
            onClick = { open(design) },
            modifier = Modifier.semantics { contentDescription = "編集する：${design.title}" },
        ) { Text(if (design.panelCount > 1) "この組を編集" else "編集する") }
        // With next = 3, the design itself goes to index 3. The label comes from windowPlaceLabel
        // using the same next, so the button text and the action follow one value.
        Button(
            onClick = { place(if (next == null) CommonDesign.clone(design) else design, next ?: 0) },
            modifier = Modifier.semantics { contentDescription = "配置する：${design.title}" },
        ) { Text(windowPlaceLabel(design, next)) }
    }
}

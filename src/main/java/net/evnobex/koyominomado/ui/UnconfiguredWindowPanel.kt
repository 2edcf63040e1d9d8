/*
 * Builds the column content for one unconfigured window: a title, a size-and-placement line, two
 * help texts and a button. The size comes from the map entry for this panel's id. Pressing the
 * button passes that id to configure.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp

import net.evnobex.koyominomado.design.FrameProfile

internal class UnconfiguredWindowPanel(
    private val unconfigured: Map<Int, FrameProfile>,
    private val id: Int,
    private val configure: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(softPanel: ColumnScope) {
        Text("内容を選んでいない窓", fontSize = 18.sp)
        // With a label L, the next text reads L · followed by the fixed suffix. A missing id or a
        // null label leaves only the suffix.
        val sizeLabel = unconfigured[id]?.sizeLabel
        Text(
            text = (sizeLabel?.let { "$it · " }.orEmpty()) + "ホームに配置済み",
            fontSize = 12.sp,
            color = Moss,
        )
        Text(
            "この窓に表示する内容を選んでください。",
            fontSize = 13.sp,
            color = Muted,
        )
        Text(
            "不要な枠は、ホーム画面で長押しして削除できます。",
            fontSize = 12.sp,
            color = Muted,
        )
        // The callback is keyed on configure and id, so it is rebuilt only when either of them
        // changes.
        Button(onClick = remember(configure, id) { ConfigureAction(configure, id) }) {
            Text("内容を選ぶ", fontSize = 14.sp)
        }
    }
}

/*
 * Draws one DisplayedContent into the caller's column: its name as a small Moss caption, then its
 * text at reading size with extra line height.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import net.evnobex.koyominomado.design.DisplayedContent

internal class DisplayedPanel(
    private val displayed: DisplayedContent,
) {
    @Composable operator fun invoke(scope: ColumnScope) {
        Text(displayed.name, color = Moss, fontSize = 12.sp)
        Text(displayed.text, fontSize = 16.sp, lineHeight = 26.sp)
    }
}

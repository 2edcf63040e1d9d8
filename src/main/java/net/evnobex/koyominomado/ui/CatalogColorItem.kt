/*
 * Draws one cell of a lazy grid of colours as a clickable rounded card. A column stacks a swatch
 * of the colour over its name, and a gold star is laid over the top-right corner when the colour's
 * name is in the saved set. Tapping the card hands that colour to the open callback.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.evnobex.koyominomado.data.JapaneseColor

internal class CatalogColorItem(
    private val items: List<JapaneseColor>,
    private val open: (JapaneseColor) -> Unit,
    private val saved: Set<String>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        // The grid must pass an index inside items, or the list lookup throws.
        val color = items[i]
        Surface(
            onClick = { open(color) },
            shape = RoundedCornerShape(18.dp),
            color = Color(0xFFF0ECE2),
            content = {
                Box {
                    Column(Modifier.padding(6.dp)) {
                        // The weights 4f and 1f split the column height four to one, so a 100 dp
                        // column gives an 80 dp swatch over a 20 dp label.
                        Box(Modifier.fillMaxWidth().weight(4f).clip(RoundedCornerShape(12.dp)).background(Color(color.argb)))
                        Text(color.name, fontSize = 11.sp, modifier = Modifier.fillMaxWidth().weight(1f), textAlign = TextAlign.Center)
                    }
                    // Saved entries are matched by colour name, so colours sharing a name share
                    // the mark.
                    if (saved.contains(color.name)) {
                        // Box stacks its children, which draws this star on top of the column.
                        Text("✦", color = Color(0xFFC18400), fontSize = 12.sp, modifier = Modifier.align(androidx.compose.ui.Alignment.TopEnd).padding(4.dp))
                    }
                }
            },
        )
    }
}

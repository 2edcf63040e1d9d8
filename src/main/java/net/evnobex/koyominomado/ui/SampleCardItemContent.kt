/*
 * Renders one lazy-list row by looking up the id at index in items and composing sampleCard for
 * that id, so index must lie within items.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// TodayScreen の items() 各行: sampleCard を描画する。
class SampleCardItemContent(private val items: List<Int>, private val sampleCard: @Composable (Int) -> Unit) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val id = items[index]
        sampleCard(id)
    }
}

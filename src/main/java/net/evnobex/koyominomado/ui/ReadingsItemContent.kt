package net.evnobex.koyominomado.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import net.evnobex.koyominomado.data.Entry

/**
 * Item content for the readings list: each entry is shown in a clickable
 * surface that opens it.
 */
internal class ReadingsItemContent(
    private val items: List<Entry>,
    private val open: (Entry) -> Unit,
    private val saved: Set<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        // idx comes from the list's item count, so items must match that count.
        val entry = items[idx]
        // Remembered on open and entry, so the click lambda changes only when either of them
        // changes.
        Surface(
            color = MaterialTheme.colorScheme.surfaceVariant,
            shape = MaterialTheme.shapes.medium,
            onClick = remember(open, entry) { { open(entry) } },
        ) {
            ReadingCard(entry, saved)
        }
    }
}

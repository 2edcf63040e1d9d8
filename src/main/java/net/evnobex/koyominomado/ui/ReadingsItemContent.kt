package net.evnobex.koyominomado.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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

/**
 * An entry's title, marked when it is bookmarked in [saved], and its summary, as the readings list
 * shows them.
 */
@Composable
internal fun ReadingCard(entry: Entry, saved: Set<String>) =
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(entry.title + if (entry.id in saved) " · しおり" else "")
        Text(entry.summary, color = Muted, fontSize = 13.sp)
    }

package net.evnobex.koyominomado.ui

import net.evnobex.koyominomado.data.Entry

/**
 * Item key for [LazyListScope.items]: applies [key] to the entry at the given index.
 */
internal class ReadingsItemKey(
    private val key: (Entry) -> Any,
    private val items: List<Entry>,
) : (Int) -> Any {
    /**
     * Compose requires each key to be unique within the list. items must be the same list whose
     * size was given as the item count, or the index overflows.
     */
    override operator fun invoke(idx: Int): Any = key(items[idx])
}

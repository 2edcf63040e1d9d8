package net.evnobex.koyominomado.ui

import net.evnobex.koyominomado.data.Entry

/**
 * Item content type for [LazyListScope.items]: applies [contentType] to the entry at the given index.
 */
internal class ReadingsItemContentType(
    private val contentType: (Entry) -> Any?,
    private val items: List<Entry>,
) : (Int) -> Any? {
    /**
     * A null result means every such item shares one default content type, so their compositions
     * can be reused for one another.
     */
    override operator fun invoke(idx: Int): Any? = contentType(items[idx])
}

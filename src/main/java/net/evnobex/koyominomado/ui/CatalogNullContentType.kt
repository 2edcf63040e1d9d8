package net.evnobex.koyominomado.ui

/**
 * Content-type function that always yields null, so all items share one content type.
 */
internal object CatalogNullContentType : (Any?) -> Nothing? {
    /**
     * The item is ignored, so the result never depends on it, null included.
     */
    override fun invoke(item: Any?): Nothing? = null
}

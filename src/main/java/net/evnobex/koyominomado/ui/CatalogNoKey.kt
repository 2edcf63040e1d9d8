package net.evnobex.koyominomado.ui

/**
 * Key function that always yields null, so items get no key of their own.
 */
internal object CatalogNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

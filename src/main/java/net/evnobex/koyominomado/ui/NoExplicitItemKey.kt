package net.evnobex.koyominomado.ui

/**
 * Returns null for every item, so no item gets an explicit key.
 */
object NoExplicitItemKey : (Any?) -> Any? {
    /**
     * The item is never read, so every call returns the same null.
     */
    override fun invoke(item: Any?): Any? = null
}

package net.evnobex.koyominomado.ui

/** 項目に関係なく常に null を返す既定の関数。 */
object NullItemKey : (Any?) -> Any? {
    /**
     * A null key tells the grid to fall back to position as identity.
     */
    override fun invoke(item: Any?): Any? = null
}

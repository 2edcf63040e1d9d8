package net.evnobex.koyominomado.ui

// TodayScreen の items() 既定の contentType（常に null）。
object SampleCardContentType : (Any) -> Any? {
    /**
     * Returning null for every item makes all rows share one content type.
     */
    override fun invoke(it: Any): Nothing? = null
}

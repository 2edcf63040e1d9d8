package net.evnobex.koyominomado.ui

/** 子リスト contentType の既定関数。どの項目にも null を返す。 */
internal class HiddenItemNullContentType : (Any?) -> Any? {
    /**
     * The item is ignored, so every row gets the same null content type.
     */
    override fun invoke(item: Any?): Any? = null
}

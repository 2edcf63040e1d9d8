package net.evnobex.koyominomado.data

/**
 * 日本の伝統色ひとつ。
 *
 * hex holds six uppercase hex digits without a leading '#', so the UI shows it as "#$hex".
 * sourceId is the colour's page on the dictionary credited by [ColorCatalog]; it is null while
 * that page is not known, and then the colour has no [sourceReference].
 */
data class JapaneseColor(
    val id: String,
    val name: String,
    val reading: String,
    val hex: String,
    val note: String,
    val sourceId: Int? = null,
) {
    /**
     * Fully opaque ARGB built from hex every time it is read, so "FEF4F4" gives 0xFFFEF4F4. A hex
     * that is not valid throws NumberFormatException.
     */
    val argb: Long
        get() = 0xFF000000L or hex.toLong(16)

    /**
     * The text shown in the colour article. It is the note itself.
     */
    val description: String
        get() = note

    /**
     * Null when sourceId is null.
     */
    val sourceReference: ColorReference?
        get() = sourceId?.let(ColorCatalog::reference)
}

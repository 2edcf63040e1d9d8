/*
 * Builds a ColorReference to a color-sample page from a numeric source id.
 */
package net.evnobex.koyominomado.data

object ColorCatalog {
    const val verifiedOn = "2026-09-28"

    fun reference(sourceId: Int) = ColorReference(
        title = "和色大辞典",
        url = "https://www.colordic.org/colorsample/$sourceId",
    )
}

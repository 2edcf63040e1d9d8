/*
 * Holds the title and link of a color's cited source.
 */
package net.evnobex.koyominomado.data

data class ColorReference(
    val title: String,
    val url: String,
)

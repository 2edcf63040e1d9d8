/*
 * A named place identified by its id, with latitude and longitude.
 */
package net.evnobex.koyominomado.data

data class Region(
    val id: String,
    val name: String,
    val latitude: Double,
    val longitude: Double,
)

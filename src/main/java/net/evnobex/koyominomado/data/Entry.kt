/*
 * Holds one content item of a given Kind, with optional month, color and source fields.
 */
package net.evnobex.koyominomado.data

data class Entry(
    val id: String,
    val kind: Kind,
    val title: String,
    val summary: String,
    val body: String,
    val month: Int? = null,
    val color: Long? = null,
    val sourceName: String? = null,
    val sourceUrl: String? = null,
)

/*
 * Holds a source id, a Field, literal text and a slot id, defaulting to empty strings and TITLE.
 */
package net.evnobex.koyominomado.design

data class TextToken(
    val sourceId: String = "",
    val field: Field = Field.TITLE,
    val literal: String = "",
    val slotId: String = "",
)

/*
 * Holds an element's defaults: visibility flags, fields, slots, and date and weekday formats.
 */
package net.evnobex.koyominomado.design

data class QuickDefault(
    val elementId: String,
    val sourceId: String,
    val visible: Boolean,
    val hidden: Boolean,
    val fields: List<Field>,
    val slots: List<String>,
    val date: DateFormat,
    val weekday: WeekdayFormat,
)

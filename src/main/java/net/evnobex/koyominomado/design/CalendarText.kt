/*
 * Text display presets, each mapped to the set of fields it shows.
 */
package net.evnobex.koyominomado.design

/** 暦の文字表示の候補と、それぞれが表示する項目。 */
enum class CalendarText(val label: String) {
    NAME("名前だけ"),
    READING("読みも添える"),
    DESCRIPTION("説明も添える"),
    CUSTOM("個別の表示形式");

    /**
     * Recomputed on each access; CUSTOM maps to no fields at all.
     */
    val fields: Set<Field> get() = when (this) {
        CalendarText.NAME -> setOf(Field.TITLE)
        CalendarText.READING -> setOf(Field.TITLE, Field.READING)
        CalendarText.DESCRIPTION -> setOf(Field.TITLE, Field.DESCRIPTION)
        CalendarText.CUSTOM -> emptySet()
    }
}

package net.evnobex.koyominomado.data

/**
 * Published almanac tables. None ship with the app, so it answers no years and no lunar points:
 * SeasonCalendar and Astronomy then compute the terms and the moon themselves.
 */
object AlmanacData {
    fun revision(): String = ""

    /**
     * Null for every year, so callers always compute the terms themselves.
     */
    fun year(year: Int): AlmanacYear? = null

    fun lunarPoints(): List<AlmanacLunarPhase> = emptyList()
}

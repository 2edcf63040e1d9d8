package net.evnobex.koyominomado.data

import java.time.LocalDate

/** 七十二候のひとつ: index は立春の初候を 0 とする順、start..end はその年の期間。 */
data class MicroSeason(
    val index: Int,
    val name: String,
    val reading: String,
    val motifId: String,
    val start: LocalDate,
    val end: LocalDate,
)

/*
 * Holds how seasonal content is chosen: selection mode, term index, optional season, change pace
 * and seed.
 */
package net.evnobex.koyominomado.design

import net.evnobex.koyominomado.data.ChangePace
import net.evnobex.koyominomado.data.Season

data class SeasonalSettings(
    val selection: ContentSelection = ContentSelection.SOLAR_TERM,
    val term: Int = -1,
    val season: Season? = null,
    val pace: ChangePace = ChangePace.DAILY,
    val seed: Int = 0,
)

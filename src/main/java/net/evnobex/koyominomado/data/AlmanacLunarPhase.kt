package net.evnobex.koyominomado.data

import java.time.Instant

/** One lunar phase point: phase 0 new moon, 1 first quarter, 2 full moon, 3 last quarter. */
data class AlmanacLunarPhase(val phase: Int, val at: Instant, val basis: AlmanacBasis)

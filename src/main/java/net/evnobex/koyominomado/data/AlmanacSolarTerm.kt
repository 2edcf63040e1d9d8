/*
 * Holds one solar term's identifier and its local date-time.
 */
package net.evnobex.koyominomado.data

import java.time.LocalDateTime

data class AlmanacSolarTerm(val id: String, val at: LocalDateTime)

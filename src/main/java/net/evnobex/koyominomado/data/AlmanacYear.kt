/*
 * Bundles one year's solar terms and lunar phases with their basis, provider, source URLs,
 * retrieval time and optional caveat.
 */
package net.evnobex.koyominomado.data

data class AlmanacYear(
    val year: Int,
    val basis: AlmanacBasis,
    val provider: String,
    val retrievedAt: String,
    val solarUrl: String,
    val lunarUrl: String,
    val caveat: String?,
    val solarTerms: List<AlmanacSolarTerm>,
    val lunarPhases: List<AlmanacLunarPhase>
)

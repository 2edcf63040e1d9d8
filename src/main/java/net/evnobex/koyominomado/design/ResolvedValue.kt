package net.evnobex.koyominomado.design

/**
 * Resolved values for one rendered entry: text fields, colors with their
 * names, readings and descriptions, and the moon / time-of-day state.
 */
data class ResolvedValue(
    val fields: Map<Field, String> = emptyMap(),
    val colors: List<Long> = emptyList(),
    val colorNames: List<String> = emptyList(),
    // Per-color reading and short description.
    val colorReadings: List<String> = emptyList(),
    val colorDescriptions: List<String> = emptyList(),
    // Slot id of each color, in the same order as `colors`.
    val slotIds: List<String> = emptyList(),
    val motifId: String = "",
    val moonPhase: Double = 0.0,
    val dayFraction: Double = 0.5,
    val night: Boolean = false,
    val entryId: String = "",
    val imageId: String = "",
    val date: String = "",
    // Phenology bloom scale.
    val bloomStage: Float = 1f,
    // This painting's resolved background color, or null when unset.
    val backgroundColor: Long? = null,
)

/*
 * Tracks a placement flow and its returnSuccess flag.
 */
package net.evnobex.koyominomado.design

data class PlacementSession(
    val initialPlacement: Boolean,
    val returnSuccess: Boolean = false,
) {
    /**
     * True only for an initial placement with hasPublished set.
     */
    fun completed(hasPublished: Boolean): Boolean = initialPlacement && hasPublished
    fun successful(): PlacementSession = copy(returnSuccess = true)
}

/*
 * Holds one seasonal design motif and derives everything else from its form: whether it counts as
 * a flower, which of the four groups it belongs to, and a Japanese caption built from the season
 * label and its name.
 */
package net.evnobex.koyominomado.data

data class Motif(
    val id: String,
    val name: String,
    val season: Season,
    val form: MotifForm,
    val variant: Int = 0,
) {
    /**
     * True only for the four flower forms, so leaves, needles and fruit belong to PLANTS in group
     * but are not flowers.
     */
    val isFlower: Boolean
        get() = form in setOf(
            MotifForm.BLOSSOM,
            MotifForm.DAISY,
            MotifForm.TRUMPET,
            MotifForm.CLUSTER,
        )

    /**
     * Any form not listed here falls to OBJECTS, so a new form is grouped as an object unless it
     * is added to a branch.
     */
    val group: MotifGroup
        get() = when (form) {
            MotifForm.BLOSSOM,
            MotifForm.DAISY,
            MotifForm.TRUMPET,
            MotifForm.CLUSTER,
            MotifForm.LEAF,
            MotifForm.NEEDLE,
            MotifForm.FRUIT,
            -> MotifGroup.PLANTS

            MotifForm.BIRD,
            MotifForm.RABBIT,
            MotifForm.BUTTERFLY,
            MotifForm.DRAGONFLY,
            -> MotifGroup.ANIMALS

            MotifForm.RAIN,
            MotifForm.WAVE,
            MotifForm.CLOUD,
            MotifForm.SNOW,
            MotifForm.MOON,
            -> MotifGroup.NATURE

            else -> MotifGroup.OBJECTS
        }

    val caption: String
        get() = "${season.label}の景色に添える、${name}の小さな意匠。" +
            "実際の開花や生きものの季節は、地域と年によって変わります。"
}

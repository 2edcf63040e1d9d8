/*
 * Lists the shapes a motif can take, each mapped by Motif to a group.
 */
package net.evnobex.koyominomado.data

enum class MotifForm {
    BLOSSOM,
    DAISY,
    TRUMPET,
    CLUSTER,
    LEAF,
    NEEDLE,
    FRUIT,
    BIRD,
    RABBIT,
    BUTTERFLY,
    DRAGONFLY,
    RAIN,
    WAVE,
    CLOUD,
    SNOW,
    MOON,
    FAN,
    LANTERN,
    VASE,
    CUP,
    BOOK,
    WIND_BELL,
}

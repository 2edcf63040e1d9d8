package net.evnobex.koyominomado.design

/**
 * テキストが占める横帯。水平位置 [x] と横帯の幅 [width] を持つ。
 */
data class TextRowBox(val x: Float, val width: Float)

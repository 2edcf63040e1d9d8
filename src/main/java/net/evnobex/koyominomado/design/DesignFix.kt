package net.evnobex.koyominomado.design

/** 修復案。表示名、修復後のデザイン、残った警告数を持つ。 */
data class DesignFix(
    val label: String,
    val design: WindowDesign,
    val remainingWarnings: Int,
)

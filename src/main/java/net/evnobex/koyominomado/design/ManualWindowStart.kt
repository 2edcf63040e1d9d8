package net.evnobex.koyominomado.design

/**
 * 手動で窓を開くときの指定。使う設計(design)と開く位置(panel)を持つ。
 */
data class ManualWindowStart(
    val design: WindowDesign,
    val panel: Int,
    val token: String = "",
    val published: Boolean = false,
)

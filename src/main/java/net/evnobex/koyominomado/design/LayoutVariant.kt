package net.evnobex.koyominomado.design

/**
 * 窓の配置の候補。profile と幅・高さの範囲が、この配置を使う条件を表す。
 */
data class LayoutVariant(
    val id: String = designId(),
    val name: String = "別の配置",
    val profile: FrameProfile? = null,
    val minWidth: Float = 0f,
    val maxWidth: Float = 10000f,
    val minHeight: Float = 0f,
    val maxHeight: Float = 10000f,
    val root: LayoutNode,
)

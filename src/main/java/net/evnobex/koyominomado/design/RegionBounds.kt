package net.evnobex.koyominomado.design

/**
 * レイアウトノードの絶対矩形。
 * outer = 外側の矩形、content = 中身の矩形。
 */
data class RegionBounds(val node: LayoutNode, val outer: DesignRect, val content: DesignRect)

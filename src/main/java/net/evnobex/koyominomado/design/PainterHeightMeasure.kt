/*
 * Wraps a WindowRenderer.Painter as a function that returns the height a node measures at a given
 * width.
 */
package net.evnobex.koyominomado.design

private class PainterHeightMeasure(private val painter: WindowRenderer.Painter) : (LayoutNode, Float) -> Float {
    override fun invoke(node: LayoutNode, width: Float): Float = painter.measureHeight(node, width)
}

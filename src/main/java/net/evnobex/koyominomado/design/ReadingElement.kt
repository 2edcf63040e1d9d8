package net.evnobex.koyominomado.design

/** 読み色算出に使う要素 1 つとその矩形。 */
data class ReadingElement(
    val element: DesignElement,
    val bounds: DesignRect,
    val night: Boolean,
    /** 読み色算出のサンプル y(既定は bounds.y)。 */
    val readingY: Float = bounds.y
)

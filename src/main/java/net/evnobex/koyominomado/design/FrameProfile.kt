/*
 * Six widget frames, each giving its grid cells, its width and height, and the receiver class name
 * used for it.
 */
package net.evnobex.koyominomado.design

enum class FrameProfile(val label: String, val cellsX: Int, val cellsY: Int, val width: Float, val height: Float, val receiver: String) {
    SMALL("小さな正方形", 1, 1, 80f, 80f, "SmallWidgetReceiver"),
    STRIP("小さな横長", 2, 1, 176f, 80f, "StripWidgetReceiver"),
    SQUARE("標準の正方形", 2, 2, 176f, 176f, "KoyomiWidgetReceiver"),
    WIDE("大きな横長", 4, 2, 368f, 176f, "WideWidgetReceiver"),
    TALL("縦長", 2, 4, 176f, 368f, "TallWidgetReceiver"),
    LARGE("大きな正方形", 4, 4, 368f, 368f, "LargeWidgetReceiver");

    /**
     * For example, WIDE gives "4×2".
     */
    val sizeLabel: String get() = "$cellsX×$cellsY"
}

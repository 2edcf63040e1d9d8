package net.evnobex.koyominomado.design

import net.evnobex.koyominomado.data.PaperStyle

/**
 * A single element on the canvas. Its box is relative, and all typography, alignment,
 * spacing and position come from this element.
 */
data class DesignElement(
    val id: String = designId(),
    val kind: ElementKind,
    val sourceId: String = "",
    /** Name shown in the hierarchy. */
    val name: String = kind.label,
    val box: RelativeBox = RelativeBox(),
    val visible: Boolean = true,
    val whenVisible: Visibility = Visibility.ALWAYS,
    /** 0..100. */
    val opacity: Int = 100,
    val rotation: Float = 0f,
    val fit: Fit = Fit.CONTAIN,
    val priority: Int = 1,
    val fields: List<Field> = listOf(Field.TITLE),
    val tokens: List<TextToken> = listOf(),
    val arrangement: Arrangement = Arrangement.COLUMN,
    val align: Align = Align.START,
    val verticalAlign: Int = 0,
    val vertical: Boolean = false, // 縦書き
    val serif: Boolean = true,
    val bold: Boolean = false,
    val fontSize: Float = 16f,
    val lineSpacing: Float = 1.35f,
    val letterSpacing: Float = 0f,
    val maxLines: Int = 0,
    val shrink: Boolean = false,
    val minFont: Float = 12f,
    val foreground: String = "auto",
    val background: String = "none",
    val padding: Float = 0f,
    val corners: Float = 8f,
    val shape: Shape = Shape.RECT,
    /** Slot ids, in order. */
    val slotIds: List<String> = listOf(),
    val showNames: Boolean = false,
    val showColorMarker: Boolean = false,
    val paper: PaperStyle? = null,
    val autoPosition: Boolean = false,
    /** Crop anchor (0..1); 0.5 is centred. */
    val cropX: Float = 0.5f,
    val cropY: Float = 0.5f,
    val imageZoom: Float = 1f,
    val tateChuYoko: Boolean = true,
    val layoutHidden: Boolean = false,
    /** Optional horizontal/vertical padding override. Null preserves the uniform [padding]. */
    val paddingX: Float? = null,
    val paddingY: Float? = null,
    val dateFormat: DateFormat = DateFormat.JAPANESE,
    val weekdayFormat: WeekdayFormat = WeekdayFormat.FULL,
    val styleRole: TextRole? = null,
    val keepTogether: Boolean = false,
    val inheritRowStyle: Boolean = false,
    val quickHidden: Boolean = false,
) {
    // Each axis falls back to the uniform padding only when its own override is null, so an
    // override of 0f removes padding on that axis. For example, padding = 8f with paddingX = 0f
    // and paddingY = null gives 0 horizontally and 8 vertically.
    val horizontalPadding: Float get() = paddingX ?: padding
    // Changing padding still moves any axis left at null, while an overridden axis keeps its own
    // value. This lets one axis be set without copying the uniform value into the other.
    val verticalPadding: Float get() = paddingY ?: padding
}

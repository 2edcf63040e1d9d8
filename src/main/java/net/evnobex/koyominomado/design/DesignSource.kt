package net.evnobex.koyominomado.design

import net.evnobex.koyominomado.data.ChangePace
import net.evnobex.koyominomado.data.Season

/** One data source. */
data class DesignSource(
    val id: String = designId(),
    val kind: SourceKind,
    val label: String = kind.label,
    /** "auto" or a specific id. */
    val choice: String = "auto",
    val candidates: List<String> = emptyList(),
    /** Seed for the content pick. */
    val seed: Int = 0,
    /** null = follow the widget's pace. */
    val pace: ChangePace? = null,
    /** Time override; null = follow the widget. */
    val at: Long? = null,
    /** Location region. */
    val region: String = "",
    /** Literal text shown. */
    val text: String = "",
    /** Pinned 二十四節気 index; -1 = unset. */
    val index: Int = -1,
    /** Pinned moon age; -1 = unset. */
    val moonAge: Float = -1.0f,
    /** Palette slots. */
    val slots: List<PaletteSlot> = emptyList(),
    val weights: List<Int> = listOf(5, 3),
    /** Id of a source this one pairs with. */
    val linkedId: String = "",
    val selectionKey: String = "",
    /** Solar-term selection when choice is "auto" and there is no slot or at least one slot is not fixed. */
    val selection: ContentSelection =
        if (choice == "auto" && (slots.isEmpty() || slots.any { !it.isFixed}))
            ContentSelection.SOLAR_TERM else ContentSelection.MANUAL,
    /** Season to pick from. */
    val seasonTarget: Season? = null,
    /** 24-term index to pick from; -1 = unset. */
    val termTarget: Int = -1,
    val paletteCount: Int = 0,
    /** Palette follows the colour theme instead of its own slots. */
    val followTheme: Boolean = false,
    val backgroundTarget: String = "",
) {
    /** The active colour swatches this source contributes; paletteCount 0 means all slots. */
    val activeSlots: List<PaletteSlot>
        get() = if (paletteCount == 0) slots else slots.take(paletteCount)
}

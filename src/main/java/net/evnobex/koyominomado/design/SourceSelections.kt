/*
 * Builds the day's seasonal composition for a design source, works out its effective selection
 * mode and summary, and returns changed copies when the selection or colour count changes. Because
 * select calls composition on the unchanged source, switching to manual keeps the colours that the
 * previous selection showed.
 */
package net.evnobex.koyominomado.design

import java.time.LocalDate
import net.evnobex.koyominomado.data.ChangePace
import net.evnobex.koyominomado.data.JapaneseColors
import net.evnobex.koyominomado.data.Motifs
import net.evnobex.koyominomado.data.SeasonCalendar
import net.evnobex.koyominomado.data.SeasonalComposition
import net.evnobex.koyominomado.data.SeasonalCompositions

object SourceSelections {
    /** 選択方式に応じて、その日の季節の構成を作る。 */
    fun composition(source: DesignSource, date: LocalDate): SeasonalComposition = when (source.selection) {
        // SEASON passes the pace (DAILY when unset) and the seed. Any other selection draws one
        // solar term, using termTarget only inside 0..23, so -1 falls back to the term containing
        // date.
        ContentSelection.SEASON -> SeasonalCompositions.seasonal(
            date,
            source.seasonTarget,
            source.pace ?: ChangePace.DAILY,
            source.seed,
        )
        else -> SeasonalCompositions.forTerm(
            source.termTarget.takeIf { it in 0..23 } ?: SeasonCalendar.forDate(date).term.index,
        )
    }

    /** 選択方式ではなく採用中の部品から操作状態を導く。 */
    fun mode(source: DesignSource): ContentSelection = when {
        // A motif whose choice resolves in Motifs counts as manual, whatever selection is stored.
        source.kind == SourceKind.MOTIF && Motifs.find(source.choice) != null -> ContentSelection.MANUAL
        // A palette counts as manual only when it has active slots and every one of them is fixed.
        // An empty list keeps the stored selection.
        source.kind == SourceKind.PALETTE && source.activeSlots.isNotEmpty() -> {
            if (source.activeSlots.all { it.isFixed }) ContentSelection.MANUAL else source.selection
        }
        else -> source.selection
    }

    fun summary(source: DesignSource): String = when (mode(source)) {
        ContentSelection.SEASON -> "${source.seasonTarget?.label ?: "今の季節"}からおまかせ"
        ContentSelection.SOLAR_TERM -> source.termTarget.takeIf { it >= 0 }
            ?.let { SeasonCalendar.names[it] + "を飾る" } ?: "今の節気に合わせる"
        ContentSelection.MANUAL -> if (source.kind == SourceKind.MOTIF) {
            Motifs.find(source.choice)?.name ?: "自分で選ぶ"
        } else {
            "${source.activeSlots.size}色を固定"
        }
    }

    /**
     * 選択方式を切り替えた意匠を返す。
     * 手動にするときは、固定されていないスロットへ [value] で表示中の色を書き込む。
     */
    fun select(source: DesignSource, selection: ContentSelection, value: ResolvedValue): DesignSource =
        if (selection == ContentSelection.MANUAL) {
            // Motif sources take the displayed motif, while palette sources keep their current
            // choice.
            val manualChoice = if (source.kind == SourceKind.MOTIF) value.motifId else source.choice
            source.copy(
                selection = selection,
                choice = manualChoice,
                slots = source.slots.mapIndexed { index, saved ->
                    if (saved.isFixed) return@mapIndexed saved
                    // source still holds the old selection here, and value.date must be an ISO
                    // date or LocalDate.parse throws.
                    val date = java.time.LocalDate.parse(value.date)
                    // 役割が指す色を既定にし、表示中の色があればそちらを使う。
                    val colors = composition(source, date).colors
                    // A role outside 0..2 falls back to the slot's position, so slot 4 with role 7
                    // reads colors[1].
                    val roleColor = colors[saved.role.takeIf { it in 0..2 } ?: (index % 3)]
                    val displayed = value.colors.getOrNull(index) ?: roleColor.argb
                    // ARGB と表示名の双方が一致する色を引き当て、見つからなければ色値と名前を直接持たせる。
                    val catalogued = JapaneseColors.all.firstOrNull {
                        it.argb == displayed && it.name == (value.colorNames.getOrNull(index) ?: roleColor.name)
                    }
                    // A catalogued match stores only its id. Otherwise the id is auto and hex
                    // drops the alpha, so 0xFF336699 becomes 336699.
                    saved.copy(
                        colorId = catalogued?.id ?: "auto",
                        hex = if (catalogued == null) "%06X".format(displayed and 0xFFFFFF) else "",
                        name = if (catalogued == null) (value.colorNames.getOrNull(index) ?: "") else "",
                    )
                },
            )
        } else {
            // This clears every slot's colour, fixed slots included, and normalises roles the same
            // way.
            source.copy(
                selection = selection,
                choice = "auto",
                slots = source.slots.mapIndexed { index, saved ->
                    saved.copy(colorId = "auto", hex = "", name = "", role = saved.role.takeIf { it in 0..2 } ?: (index % 3))
                },
            )
        }

    fun colorCount(source: DesignSource, count: Int): DesignSource {
        require(count in 1..3)
        val nextSlots = source.slots.toMutableList()
        // Pads the slots with roles that cycle by position, so two slots and a count of 3 add role
        // 2. Slots beyond the count are kept.
        while (nextSlots.size < count) nextSlots += PaletteSlot(role = nextSlots.size % 3)
        return source.copy(paletteCount = count, slots = nextSlots)
    }
}

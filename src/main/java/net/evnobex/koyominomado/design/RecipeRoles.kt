/*
 * Records which source plays each role and which palette slots are primary. It also turns off
 * followTheme on every MOTIF source except the declared motif.
 */
package net.evnobex.koyominomado.design

/**
 * レシピの「役」宣言。役は標準固定(motif/palette/term/kou/date/background)で、
 * 「どの出典が何の役か」と「パレットの役 0..2 の色スロット」をデザインに記録する。
 */
object RecipeRoles {

    /** 標準の役。 */
    val standard: Map<String, String> = mapOf(
        "motif" to "motif",
        "palette" to "palette",
        "term" to "term",
        "kou" to "kou",
        "date" to "date",
        "background" to "background"
    )

    /**
     * 宣言した役をデザインへ書き込む。存在しない出典IDは捨てる。
     * 絵柄の出典は宣言した motif の一つだけを残す。
     * palette の出典から役 0..2 のスロットIDを順に集めて記録する。
     */
    fun declare(d: WindowDesign, ids: Map<String, String>): WindowDesign {
        // Unknown source ids are dropped, so sourceRoles names only sources that exist.
        val clean = ids.filter { (_, id) -> d.source(id) != null }
        val palette = clean["palette"]?.let(d::source)
        // Roles are looked up in order 0, 1, 2, and a missing role is skipped. With only roles 0
        // and 2 present, primarySlots holds two ids. With no palette, it is empty.
        val slots = (0..2).mapNotNull { role ->
            palette?.slots?.firstOrNull { it.role == role }?.id
        }
        // 絵柄出典(MOTIF)は宣言した motif だけを残し、他は無効にする
        val keep = clean["motif"]
        // If no motif is declared, keep is null and every MOTIF source loses followTheme.
        val sources = d.sources.map { source ->
            if (source.kind == SourceKind.MOTIF && source.id != keep) source.copy(followTheme = false) else source
        }
        return d.copy(sources = sources, sourceRoles = clean, primarySlots = slots)
    }
}

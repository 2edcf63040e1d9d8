/*
 * Builds one ready-made calendar window design from a calendar article, starting from the preset
 * design. It picks the term or kou source that matches the article kind, pins or unpins its index,
 * and swaps in a column layout of motif, name, reading and description lines. The detail level
 * selects which lines appear, which text field the description uses and which frame is chosen. The
 * finished copy goes through QuickDesign.install before it is returned.
 */
package net.evnobex.koyominomado.design

import net.evnobex.koyominomado.data.CalendarArticle
import net.evnobex.koyominomado.data.CalendarKind

/**
 * この機能で選べる完成品の曆の絵を組み立てる。
 */
object CalendarDesigns {

    /**
     * 既存の曆記事と詳しさから、完成品として一つの曆の絵を作る。
     *
     * followCurrent が真のときは記事の位置を固定せず、-1 を指定する。
     */
    fun create(article: CalendarArticle, detail: Int = 1, followCurrent: Boolean = false): WindowDesign {
        val base = DesignPresets.create()
        // first throws if the preset holds no source of the needed kind.
        val calendar = base.sources.first { source ->
            source.kind == if (article.kind == CalendarKind.TERM) SourceKind.TERM else SourceKind.KOU
        }.copy(
            // 現在の記事に追従するときは位置を -1 にする。
            index = if (followCurrent) -1 else article.index,
        )
        val motif = base.sources.first { it.kind == SourceKind.MOTIF }
        val motifChip = DesignElement(sourceId = motif.id, kind = ElementKind.MOTIF)
        val motifNode = LayoutNode(
            name = "季節の絵",
            elements = listOf(motifChip),
            padding = 0f,
            fixedHeight = 60f,
        )
        // 詳しさが 2 未満なら季節の絵を載せ、1 以上なら読みと説明を加える。
        val layout = LayoutNode(
            name = "暦の説明",
            kind = LayoutKind.COLUMN,
            children = listOfNotNull(
                motifNode.takeIf { detail < 2 },
                createLine("名前", createText(calendar, Field.TITLE, TextRole.HEADING)),
                createLine("読み", createText(calendar, Field.READING, TextRole.CAPTION)).takeIf { detail > 0 },
                createLine("説明", createText(calendar, if (detail == 2) Field.BODY else Field.DESCRIPTION, TextRole.BODY)).takeIf { detail > 0 },
            ),
            gap = 8f,
            padding = 16f,
        )
        // Following the current article also sets the seasonal term to -1.
        val seasonal = SeasonalSettings(
            term = if (followCurrent) -1 else article.termIndex,
        )
        // Example: detail 0 gives only the motif and name lines, a design name ending in の名前 and
        // the SQUARE frame; detail 2 drops the motif, keeps the reading, shows BODY and uses
        // LARGE. The source list swaps in the copied calendar by id.
        return QuickDesign.install(
            base.copy(
                id = designId(),
                name = "${article.name}の${if (detail == 0) "名前" else "説明"}",
                sources = base.sources.map { source ->
                    if (source.id == calendar.id) calendar else source
                },
                root = layout,
                frame = if (detail == 0) FrameProfile.SQUARE else FrameProfile.LARGE,
                seasonSettings = seasonal,
            ),
        )
    }

    /**
     * Text elements are created visible and auto-positioned.
     */
    private fun createText(source: DesignSource, field: Field, role: TextRole): DesignElement =
        DesignElement(sourceId = source.id, kind = ElementKind.TEXT, name = field.label, fields = listOf(field), styleRole = role, visible = true, autoPosition = true)

    private fun createLine(name: String, vararg elements: DesignElement): LayoutNode =
        LayoutNode(name = name, elements = elements.toList(), padding = 0f, textGap = 4f, heightMode = HeightMode.CONTENT)
}

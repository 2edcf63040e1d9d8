/*
 * Builds starter window designs and lists the fields each source kind offers. create first makes
 * one fixed set of sources: a palette with three colour slots, motif, solar term, kou, date and
 * background. It then builds shared elements and the art, text and footer nodes, and picks a tree
 * by layout number. Most variants reuse those nodes through copy, overriding only weight, box, id
 * or elements. The chosen root is wrapped in a WindowDesign together with the region, freeze time
 * and text sizes taken from options.
 */
package net.evnobex.koyominomado.design

import net.evnobex.koyominomado.data.WindowOptions

/** プリセット（レイアウト候補のひな形）の生成。 */
object DesignPresets {

    val layouts = listOf("上下", "左右", "全面の絵", "文字だけ", "重ねる", "3段",
        "大きな絵と2つの情報", "4つの領域")

    /** レイアウト候補を1つ作る（1..7、それ以外は既定の「絵と暦」）。[options] の選択（色・絵柄・地域など）を候補へ反映する。 */
    fun create(layout: Int = 0, options: WindowOptions? = null): WindowDesign {
        // 配色：3つのスロットに分け、選択された色を入れる（未選択は auto）。
        val palette = DesignSource(
            id = "palette", kind = SourceKind.PALETTE, followTheme = true,
            slots = (0..2).map { i ->
                PaletteSlot("color${i + 1}", options?.colorIdAt(i) ?: "auto", role = i)
            })
        // With no options, or no motif id, the motif choice falls back to "auto".
        val motif = DesignSource(id = "motif", kind = SourceKind.MOTIF,
            choice = options?.motifId ?: "auto", followTheme = true)
        // Term and kou get no choice, so only their kind decides what they show.
        val term = DesignSource(id = "term", kind = SourceKind.TERM)
        val kou = DesignSource(id = "kou", kind = SourceKind.KOU)
        // Every layout receives this same list, even when its tree never references some sources,
        // such as layout 2 showing only the motif. Date and background are made inline because
        // elements refer to them only by the id strings "date" and "background".
        val araiSources = listOf(palette, motif, term, kou, DesignSource(id = "date", kind = SourceKind.DATE), DesignSource(id = "background", kind = SourceKind.BACKGROUND))

        // The foreground string "palette:color1" points at the palette source's first slot, since
        // slot ids come from "color${i + 1}" and i = 0 gives color1. The box leaves 0.05 on each
        // side, because 0.05 + 0.9 = 0.95.
        val flower = DesignElement(
            id = "flower", kind = ElementKind.MOTIF, sourceId = motif.id, box = RelativeBox(0.05f, 0.02f, 0.9f, 0.96f),
            verticalAlign = 2, foreground = "palette:color1",
        )
        // The title's box and kouName's box split the text node at 0.5, so the title takes the
        // upper half and the kou name the lower half.
        val title = DesignElement(
            id = "term-name", kind = ElementKind.TEXT, sourceId = term.id,
            name = "節気", box = RelativeBox(0f, 0f, 1f, 0.5f), verticalAlign = 2, align = Align.CENTER,
            shrink = true, maxLines = 1,
        )
        val kouName = DesignElement(
            id = "kou-name", kind = ElementKind.TEXT, sourceId = kou.id,
            name = "候", box = RelativeBox(0f, 0.5f, 1f, 0.5f), fields = listOf(Field.TITLE), fontSize = 12f,
            shrink = true,
            styleRole = TextRole.CAPTION, // 小見出し
        )

        val art = LayoutNode(id = "art", name = "絵の領域", elements = listOf(flower), weight = 6f,
            corners = 0f, background = "none")
        val text = LayoutNode(
            id = "text", name = "文字の領域",
            elements = listOf(title, kouName), weight = 4f,
            textStyleRole = TextRole.HEADING, // 見出しブロック
        )
        // Both date elements read the same "date" source but pick different fields; colorName sets
        // no fields list.
        val dateName = DesignElement(id = "date-name", kind = ElementKind.TEXT, sourceId = "date",
            name = "日付", fields = listOf(Field.DATE), fontSize = 12f,
            shrink = true, maxLines = 1, align = Align.CENTER)
        val weekdayName = DesignElement(id = "weekday-name", kind = ElementKind.TEXT, sourceId = "date",
            name = "曜日", fields = listOf(Field.WEEKDAY), fontSize = 12f,
            shrink = true, maxLines = 1, align = Align.CENTER)
        val colorName = DesignElement(id = "color-name", kind = ElementKind.TEXT, sourceId = "background",
            name = "背景の色名", fontSize = 12f,
            shrink = true, maxLines = 1, align = Align.CENTER)
        // Only the default layout places the footer. Its copy there changes textGap and heightMode
        // but keeps weight 17.
        val footerNode = LayoutNode(
            id = "footer",
            name = "日付・曜日・背景色名",
            elements = listOf(dateName, weekdayName, colorName),
            weight = 17f,
            corners = 0f,
            textFlow = TextFlow.ROW,
            textGap = 4f,
        )

        // Any number outside 1..7, including the default 0 and negative values, falls through to
        // the else arrangement.
        val root = when (layout) {
            // Reverses the base 6:4 weights, so the text side gets the larger share.
            1 -> LayoutNode(
                name = "左右",
                kind = LayoutKind.ROW,
                children = listOf(
                    art.copy(weight = 4f),
                    text.copy(weight = 6f),
                ),
            )
            // The art node itself becomes the root, so no text element is placed.
            2 -> art
            // The new title box ends at 0.3 and the kou box starts at 0.33, which leaves a small
            // gap between them.
            3 -> text.copy(
                elements = listOf(
                    title.copy(box = RelativeBox(0f, 0f, 1f, 0.3f)),
                    kouName.copy(box = RelativeBox(0f, 0.33f, 1f, 0.67f)),
                ),
            )
            // The text node overlays the art. Its box runs from 0.65 to 0.95 vertically and keeps
            // 0.05 margins horizontally.
            4 -> LayoutNode(
                name = "重ねる",
                kind = LayoutKind.STACK,
                children = listOf(
                    art,
                    text.copy(
                        box = RelativeBox(0.05f, 0.65f, 0.9f, 0.3f),
                        background = "#F5F1E7",
                        opacity = 88,
                        padding = 10f,
                    ),
                ),
            )
            // Splits the title and the kou name into two separate text nodes and resets their
            // boxes to RelativeBox() defaults. The first node is renamed "heading"; the third
            // keeps id "text".
            5 -> LayoutNode(
                name = "3段",
                kind = LayoutKind.COLUMN,
                children = listOf(
                    text.copy(id = "heading", name = "上の文字", elements = listOf(title.copy(box = RelativeBox())), weight = 2f),
                    art.copy(weight = 5f),
                    text.copy(elements = listOf(kouName.copy(box = RelativeBox())), weight = 3f),
                ),
            )
            // The right-hand column holds two text copies. Only the upper one gets a new id,
            // "top".
            6 -> LayoutNode(
                name = "絵と2つの情報",
                kind = LayoutKind.ROW,
                children = listOf(
                    art.copy(weight = 1f),
                    LayoutNode(
                        kind = LayoutKind.COLUMN,
                        children = listOf(
                            text.copy(id = "top", name = "右上", elements = listOf(title.copy(box = RelativeBox()))),
                            text.copy(name = "右下", elements = listOf(kouName.copy(box = RelativeBox()))),
                        ),
                    ),
                ),
            )
            // A 2×2 grid whose lower two cells are empty nodes.
            7 -> LayoutNode(
                name = "4つの領域",
                kind = LayoutKind.GRID,
                children = listOf(
                    art.copy(row = 0, column = 0),
                    text.copy(row = 0, column = 1),
                    LayoutNode(name = "左下", row = 1, column = 0),
                    LayoutNode(name = "右下", row = 1, column = 1),
                ),
            )
            else -> LayoutNode(
                name = "絵と暦",
                kind = LayoutKind.COLUMN,
                gap = 2f,
                corners = 0f,
                paddingX = 4f,
                paddingY = 8f,
                children = listOf(
                    art.copy(weight = 64f, padding = 32f),
                    DesignMutations.reflow(text.copy(weight = 19f, corners = 0f, textFlow = TextFlow.ROW, textGap = 4f,
                        heightMode = HeightMode.CONTENT)),
                    DesignMutations.reflow(footerNode.copy(textGap = 3f, heightMode = HeightMode.CONTENT)),
                ),
            )
        }

        // Default-arrangement weights 64, 19 and 17 sum to 100. Heading size follows the raw
        // number: 0 gives 14, and any other value gives 16, even when it falls to the default
        // arrangement.
        return WindowDesign(
            root = root,
            sources = araiSources,
            sourceRoles = RecipeRoles.standard,
            primarySlots = palette.slots.map { it.id },
            fixedAt = options?.frozenAt,
            region = options?.regionId ?: "tokyo",
            textStyles = mapOf(
                TextRole.HEADING to TextStyleSpec(if (layout == 0) 14f else 16f),
                TextRole.BODY to TextStyleSpec(14f),
                TextRole.CAPTION to TextStyleSpec(12f),
            ),
        )
    }

    /** ソース種別ごとの利用可能フィールド（「種類＋種類ごとのまとまり」の選択肢になる）。 */
    fun fields(kind: SourceKind): List<Field> = when (kind) {
        // Term and kou share five fields; term adds TAGLINE and kou adds TERM.
        SourceKind.TERM -> listOf(Field.TITLE, Field.READING, Field.PERIOD, Field.DESCRIPTION, Field.BODY, Field.TAGLINE)
        SourceKind.KOU -> listOf(Field.TITLE, Field.READING, Field.PERIOD, Field.DESCRIPTION, Field.BODY, Field.TERM)
        SourceKind.DATE -> listOf(Field.DATE, Field.YEAR, Field.WEEKDAY, Field.ERA)
        // Palette and background offer the same colour fields, including HEX.
        SourceKind.PALETTE, SourceKind.BACKGROUND -> listOf(Field.TITLE, Field.READING, Field.HEX, Field.DESCRIPTION)
        SourceKind.SUN -> listOf(Field.TITLE, Field.REGION, Field.RISE, Field.SET, Field.LENGTH, Field.DELTA)
        SourceKind.MOON -> listOf(Field.TITLE, Field.AGE, Field.TIME, Field.DESCRIPTION)
        // Any kind not listed gets the generic TITLE, DESCRIPTION, BODY and SOURCE list.
        SourceKind.CUSTOM -> listOf(Field.TITLE)
        else -> listOf(Field.TITLE, Field.DESCRIPTION, Field.BODY, Field.SOURCE)
    }
}

/*
 * Builds one of five three-colour window designs, chosen by index, as a WindowDesign made of
 * nested layout nodes and elements. create first picks a frame profile from the index and declares
 * five data sources: a three-slot palette, a motif, the solar term, the kou and the date. Local
 * builder functions then assemble text, shapes and layout rows that refer to those sources by id.
 * The index selects one of five root layouts, while the source list, source roles, background and
 * text styles are assembled the same way for every design. The compact flag, which follows from
 * the frame profile, narrows gaps, paddings and font sizes throughout.
 */
package net.evnobex.koyominomado.design

object ThreeColorDesigns {

    /**
     * The positions in this list are the only indices create accepts, and each design's root or
     * content node, and the design itself, take their name from the entry at that index.
     */
    val names = listOf(
        "ふたつの丸", "色の縁", "二枚の色紙", "かさね帯", "三色帖",
    )

    fun create(index: Int): WindowDesign {
        // Any index outside 0..4 throws IllegalArgumentException here, so the when branches below
        // only ever see 0 to 4, and their else branches handle index 4 alone (plus index 2 in the
        // profile choice).
        require(index in names.indices)
        // Indices 0 and 1 map to SQUARE, 3 maps to WIDE, and 2 and 4 fall through to LARGE.
        val profile = when (index) {
            0, 1 -> FrameProfile.SQUARE
            3 -> FrameProfile.WIDE
            else -> FrameProfile.LARGE
        }
        // True only for indices 0 and 1; every builder below captures it to pick the smaller
        // spacing values.
        val compact = profile == FrameProfile.SQUARE

        // Reference to one of the palette's colour slots
        fun color(slot: Int) = "palette:trio-color$slot"
        // Slot n gets id "trio-color" plus n and role n - 1, so color(2) yields
        // "palette:trio-color2", which names the second slot (role 1).
        val palette = DesignSource(
            id = "trio-palette",
            kind = SourceKind.PALETTE,
            slots = (1..3).map { slot ->
                PaletteSlot(
                    id = "trio-color$slot",
                    role = slot - 1,
                )
            },
            followTheme = true,
        )
        // The palette and the motif set followTheme; the term, kou and date sources below leave it
        // unset.
        val motif = DesignSource(
            id = "trio-motif",
            kind = SourceKind.MOTIF,
            followTheme = true,
        )
        val term = DesignSource(id = "trio-term", kind = SourceKind.TERM)
        val kou = DesignSource(id = "trio-kou", kind = SourceKind.KOU)
        val date = DesignSource(id = "trio-date", kind = SourceKind.DATE)

        // Every text element gets at most two lines, shrinks to fit and is auto-positioned, with
        // CAPTION as the default style role; the value argument becomes the element's name, while
        // the element is tied to its data only through source.id.
        fun text(
            id: String,
            value: String,
            source: DesignSource,
            role: TextRole = TextRole.CAPTION,
        ) = DesignElement(
            id = id,
            kind = ElementKind.TEXT,
            sourceId = source.id,
            name = value,
            maxLines = 2,
            shrink = true,
            styleRole = role,
            autoPosition = true,
        )

        // Always uses the id "trio-flower"; each root branch below calls it exactly once, so that
        // id occurs once per design.
        fun picture(source: DesignSource, area: RelativeBox) = DesignElement(
            id = "trio-flower",
            kind = ElementKind.MOTIF,
            sourceId = source.id,
            name = "主役のモチーフ",
            box = area,
        )

        // Produces a square-cornered element filled with a palette colour through color(slot);
        // only slots 1 to 3 name a slot that the palette declares.
        fun shape(id: String, name: String, kind: ElementKind, slot: Int, area: RelativeBox) =
            DesignElement(
                id = id,
                kind = kind,
                name = name,
                box = area,
                foreground = color(slot),
                corners = 0f,
            )

        // Wraps text elements in a node with no horizontal padding, a 4f gap between texts and a
        // height that follows its content; flow defaults to COLUMN and alignment to START.
        fun line(
            id: String,
            name: String,
            children: List<DesignElement>,
            flow: TextFlow = TextFlow.COLUMN,
            align: Align = Align.START,
        ) = LayoutNode(
            id = id,
            name = name,
            elements = children,
            paddingX = 0f,
            textFlow = flow,
            textGap = 4f,
            textAlign = align,
            heightMode = HeightMode.CONTENT,
        )

        // Creates one caption per palette slot, each bound to its slot through slotIds, and lays
        // them out in a row whose gap is 5f when compact and 8f otherwise.
        fun colorNames(source: DesignSource): LayoutNode {
            val names = source.slots.mapIndexed { i, slot ->
                text("trio-color-name-${i + 1}", "色${i + 1}の見本と名前", source).copy(
                    slotIds = listOf(slot.id),
                )
            }
            // For three slots this yields the ids trio-color-name-1 to trio-color-name-3, built
            // from the 0-based mapIndexed index plus one.
            return line("trio-samples", "三色と名前", names, TextFlow.ROW).copy(
                textGap = if (compact) 5f else 8f,
            )
        }

        // A legend used only by index 4: a row of three columns, each with a swatch above a
        // centred name. It reuses the id "trio-samples" from colorNames, so index 4 calls words
        // with showColors false and only one node carries that id.
        fun colorKey(source: DesignSource): LayoutNode {
            return LayoutNode(
                id = "trio-samples",
                name = "三色と名前",
                kind = LayoutKind.ROW,
                children = source.slots.mapIndexed { i, slot ->
                    val swatch = LayoutNode(
                        id = "trio-swatch-${i + 1}",
                        name = "色${i + 1}の見本",
                        elements = listOf(
                            DesignElement(
                                id = "trio-swatch-element-${i + 1}",
                                kind = ElementKind.PALETTE,
                                sourceId = source.id,
                                name = "色${i + 1}",
                                corners = 0f,
                                slotIds = listOf(slot.id),
                            ),
                        ),
                        paddingX = 0f,
                        heightMode = HeightMode.FIXED,
                        fixedHeight = 28f,
                    )
                    // Centring is set on both the wrapping node and the text element itself, so
                    // the name lines up under the 28f-high swatch.
                    val caption = line(
                        "trio-caption-${i + 1}",
                        "色${i + 1}の名前",
                        listOf(
                            text("trio-color-name-${i + 1}", "色${i + 1}の名前", source).copy(
                                align = Align.CENTER,
                                slotIds = listOf(slot.id),
                            ),
                        ),
                        align = Align.CENTER,
                    )
                    // Stacks the swatch above its caption, 1f apart when compact and 3f otherwise;
                    // the outer row spaces the three columns 2f or 10f apart.
                    LayoutNode(
                        id = "trio-column-${i + 1}",
                        name = "色${i + 1}の見本と名前",
                        kind = LayoutKind.COLUMN,
                        children = listOf(swatch, caption),
                        gap = if (compact) 1f else 3f,
                        paddingX = 0f,
                    )
                },
                gap = if (compact) 2f else 10f,
                paddingX = 0f,
                heightMode = HeightMode.CONTENT,
            )
        }

        // Puts the term name and the kou name side by side in one row.
        val calendar = line(
            "trio-calendar",
            "節気と候",
            listOf(
                text("trio-term-name", "節気", term),
                text("trio-kou-name", "候", kou),
            ),
            TextFlow.ROW,
        )
        // Pairs the motif name, styled as HEADING, with a date text limited to the DATE field; the
        // gap between them grows from 4f to 12f when the design is not compact.
        val titleRow = line(
            "trio-title-row",
            "モチーフと日付",
            listOf(
                text("trio-title", "モチーフの名前", motif, TextRole.HEADING),
                text("trio-day", "日付", date).copy(fields = listOf(Field.DATE)),
            ),
            TextFlow.ROW,
        ).copy(textGap = if (compact) 4f else 12f)

        // Stacks the calendar row, the title row and, when showColors is true, the colour-name
        // row. align reaches the rows only through copies, so the shared calendar and titleRow
        // values are never changed.
        fun words(
            align: Align = Align.START,
            showColors: Boolean = true,
        ): LayoutNode {
            val rows = listOf(
                calendar.copy(textAlign = align),
                titleRow.copy(textAlign = align),
            ) + (if (showColors) listOf(colorNames(palette)) else emptyList())
            return LayoutNode(
                id = "trio-words",
                name = "暦・モチーフ・三色",
                kind = LayoutKind.COLUMN,
                children = rows,
                gap = if (compact) 2f else 6f,
                paddingX = 0f,
                heightMode = HeightMode.CONTENT,
            )
        }

        // Holds the shapes and the motif picture for a design; its minimum height is 32f when
        // compact and 80f otherwise.
        fun art(pictures: List<DesignElement>): LayoutNode {
            return LayoutNode(
                id = "trio-art",
                name = "絵と三色の飾り",
                elements = pictures,
                paddingX = 0f,
                minimumHeight = if (compact) 32f else 80f,
            )
        }

        // Places the art above the words; compact designs get 4f horizontal and 8f vertical
        // padding, others get 18f horizontal and a null paddingY.
        fun column(artNode: LayoutNode, words: LayoutNode): LayoutNode {
            return LayoutNode(
                id = "trio-content",
                name = names[index],
                kind = LayoutKind.COLUMN,
                children = listOf(artNode, words),
                gap = if (compact) 2f else 12f,
                paddingX = if (compact) 4f else 18f,
                paddingY = if (compact) 8f else null,
            )
        }

        val root = when (index) {
            // Two circles, in colours 1 and 2, are listed ahead of the motif picture inside the
            // art node, followed by the full words block.
            0 -> column(
                art(
                    listOf(
                        shape(
                            "trio-circle-one",
                            "大きな丸・色1",
                            ElementKind.CIRCLE,
                            1,
                            RelativeBox(0.02f, 0.10f, 0.64f, 0.82f),
                        ),
                        shape(
                            "trio-circle-two",
                            "小さな丸・色2",
                            ElementKind.CIRCLE,
                            2,
                            RelativeBox(0.76f, 0.68f, 0.18f, 0.27f),
                        ),
                        picture(
                            motif,
                            RelativeBox(0.22f, 0.01f, 0.70f, 0.96f),
                        ),
                    ),
                ),
                words(),
            )

            1 -> {
                // Two flat strips in colours 1 and 2; the framed column below is given a box of
                // 0.06, 0, 0.94, 0.97, which reuses the 0.06 and 0.94 figures from the strips'
                // boxes.
                val edging = LayoutNode(
                    id = "trio-edging",
                    name = "二色の縁",
                    elements = listOf(
                        shape(
                            "trio-edge-one",
                            "左の縁・色1",
                            ElementKind.RECT,
                            1,
                            RelativeBox(0f, 0f, 0.06f, 1f),
                        ),
                        shape(
                            "trio-edge-two",
                            "下の縁・色2",
                            ElementKind.RECT,
                            2,
                            RelativeBox(0.06f, 0.972f, 0.94f, 0.028f),
                        ),
                    ),
                    paddingX = 0f,
                )
                val framed = column(
                    art(
                        listOf(
                            picture(
                                motif,
                                RelativeBox(0.12f, 0.00f, 0.78f, 1.00f),
                            ),
                        ),
                    ),
                    words(),
                ).copy(
                    box = RelativeBox(0.06f, 0f, 0.94f, 0.97f),
                )
                // A STACK holding the edging first and then the framed content; the root id here
                // is "trio-root", while the inner column keeps "trio-content".
                LayoutNode(
                    id = "trio-root",
                    name = names[index],
                    kind = LayoutKind.STACK,
                    children = listOf(
                        edging,
                        framed,
                    ),
                    paddingX = 0f,
                )
            }

            // Three overlapping rectangles in colours 2, 3 and 1, followed by the motif; the front
            // paper uses colour 3, the same slot that create sets as the background.
            2 -> column(
                art(
                    listOf(
                        shape(
                            "trio-paper-back",
                            "後ろの色紙・色2",
                            ElementKind.RECT,
                            2,
                            RelativeBox(0.14f, 0.09f, 0.68f, 0.85f),
                        ),
                        shape(
                            "trio-paper-front",
                            "前の色紙・色3",
                            ElementKind.RECT,
                            3,
                            RelativeBox(0.19f, 0.02f, 0.68f, 0.85f),
                        ),
                        shape(
                            "trio-paper-mark",
                            "小さな印・色1",
                            ElementKind.RECT,
                            1,
                            RelativeBox(0.09f, 0.65f, 0.08f, 0.18f),
                        ),
                        picture(
                            motif,
                            RelativeBox(0.25f, 0.03f, 0.56f, 0.81f),
                        ),
                    ),
                ),
                words(),
            )

            3 -> {
                // The art and the words share one row with weights 4 and 6, and the words get an
                // extra 4f of vertical padding.
                val content = LayoutNode(
                    id = "trio-content",
                    name = "左に絵・右に文字",
                    kind = LayoutKind.ROW,
                    children = listOf(
                        art(
                            listOf(
                                picture(
                                    motif,
                                    RelativeBox(0.04f, 0.03f, 0.92f, 0.94f),
                                ),
                            ),
                        ).copy(weight = 4f),
                        words().copy(
                            weight = 6f,
                            paddingY = 4f,
                        ),
                    ),
                    gap = 12f,
                    paddingX = 12f,
                )
                // A 14f-high strip placed under the content row, made of a colour 2 band and a
                // colour 1 band.
                val bands = LayoutNode(
                    id = "trio-bands",
                    name = "二色の帯",
                    elements = listOf(
                        shape(
                            "trio-band-two",
                            "横の帯・色2",
                            ElementKind.RECT,
                            2,
                            RelativeBox(0.00f, 0.35f, 1.00f, 0.65f),
                        ),
                        shape(
                            "trio-band-one",
                            "短い帯・色1",
                            ElementKind.RECT,
                            1,
                            RelativeBox(0.00f, 0.00f, 0.32f, 1.00f),
                        ),
                    ),
                    paddingX = 0f,
                    heightMode = HeightMode.FIXED,
                    fixedHeight = 14f,
                )
                LayoutNode(
                    id = "trio-root",
                    name = names[index],
                    kind = LayoutKind.COLUMN,
                    children = listOf(
                        content,
                        bands,
                    ),
                    paddingX = 0f,
                )
            }

            else -> LayoutNode(
                id = "trio-root",
                name = names[index],
                kind = LayoutKind.COLUMN,
                children = listOf(
                    art(
                        listOf(
                            picture(
                                motif,
                                RelativeBox(0.17f, 0.0f, 0.66f, 1.0f),
                            ),
                        ),
                    ),
                    words(Align.CENTER, false),
                    colorKey(palette),
                ),
                gap = 12f,
                paddingX = 18f,
            )
        }

        // For example, index 2 is LARGE and not compact, so HEADING is 26f and CAPTION 14f; index
        // 3 gets 20f and 12f, and indices 0 and 1 get 14f and 12f. BODY is 14f for all.
        // sourceRoles maps each role name to the id of the source listed here, and primarySlots
        // lists the three palette slot ids in order.
        return WindowDesign(
            name = names[index],
            frame = profile,
            root = root,
            sources = listOf(
                palette,
                motif,
                term,
                kou,
                date,
            ),
            sourceRoles = mapOf(
                "palette" to palette.id,
                "motif" to motif.id,
                "term" to term.id,
                "kou" to kou.id,
                "date" to date.id,
            ),
            primarySlots = palette.slots.map { it.id },
            background = color(3),
            opacity = 100,
            textStyles = mapOf(
                TextRole.HEADING to TextStyleSpec(
                    size = if (compact) 14f else if (index == 3) 20f else 26f,
                    lineSpacing = 1.2f,
                ),
                TextRole.CAPTION to TextStyleSpec(
                    size = if (compact || index == 3) 12f else 14f,
                    lineSpacing = 1.2f,
                ),
                TextRole.BODY to TextStyleSpec(size = 14f),
            ),
        )
    }
}

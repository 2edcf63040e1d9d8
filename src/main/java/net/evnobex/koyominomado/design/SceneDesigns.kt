/*
 * Builds a complete scene window design: it declares five content sources, lays out an art area
 * (circle, main motif, night moon, three-color swatches) and a column of three text rows fed by
 * those sources, then arranges them for the chosen frame. The frame profile drives the art height,
 * the text padding and gaps, and the font sizes. Element ids tie the pieces together, so the
 * source ids must stay in step with the tokens, slots and hard-coded strings that refer to them.
 * With artOnly set, the design holds only the art node.
 */
package net.evnobex.koyominomado.design

object SceneDesigns {
    /**
     * Each call builds a new design from scratch. The default frame is LARGE, which takes the
     * largest sizes in every frame-dependent choice below.
     */
    fun create(
        frame: FrameProfile = FrameProfile.LARGE,
        artOnly: Boolean = false,
    ): WindowDesign {
        // The palette has three slots, scene-color1 to scene-color3, with roles 0 to 2. Their ids
        // feed the swatches, the heading token, primarySlots and the "palette:scene-color2" string
        // in defaultCircle, so a rename here must be matched there.
        val palette = DesignSource(
            id = "scene-palette",
            kind = SourceKind.PALETTE,
            slots = (0..2).map { index ->
                PaletteSlot(id = "scene-color${index + 1}", role = index)
            },
            followTheme = true,
        )
        // The id "scene-motif" is also hard-coded in defaultMainElement. Changing it here alone
        // would leave the main motif element pointing at a missing source.
        val motif = DesignSource(
            id = "scene-motif",
            kind = SourceKind.MOTIF,
            followTheme = true,
        )
        val term = DesignSource(
            id = "scene-term",
            kind = SourceKind.TERM,
        )
        val date = DesignSource(
            id = "scene-date",
            kind = SourceKind.DATE,
        )
        val moon = DesignSource(
            id = "scene-moon",
            kind = SourceKind.MOON,
        )

        // Both SQUARE and WIDE count as compact, which shrinks the words padding and gap and the
        // body text size.
        val compact = frame == FrameProfile.SQUARE || frame == FrameProfile.WIDE
        // SQUARE gets 32, WIDE gets 48, and any other profile, including LARGE and TALL, gets 110.
        val artHeight = when (frame) {
            FrameProfile.SQUARE -> 32f
            FrameProfile.WIDE -> 48f
            else -> 110f
        }
        // Element boxes are fractions of this node. For example, the moon starts at 79% of the
        // width and spans 13% of it.
        val art = LayoutNode(
            id = "scene-art",
            name = "景色の背景",
            fixedHeight = artHeight,
            padding = 0f,
            background = "scene",
            elements = listOf(
                defaultCircle(),
                defaultMainElement(),
                DesignElement(
                    id = "scene-luna",
                    kind = ElementKind.MOON,
                    sourceId = moon.id,
                    name = "小さな月",
                    box = RelativeBox(x = 0.79f, y = 0.07f, width = 0.13f, height = 0.23f),
                    whenVisible = Visibility.NIGHT,
                ),
                DesignElement(
                    id = "scene-swatches",
                    kind = ElementKind.PALETTE,
                    sourceId = palette.id,
                    name = "小さな三色",
                    box = RelativeBox(x = 0.72f, y = 0.83f, width = 0.22f, height = 0.10f),
                    slotIds = palette.slots.map { it.id },
                    arrangement = Arrangement.ROW,
                    shape = Shape.CIRCLE,
                ),
            ),
        )
        // The words column sizes itself to its content, so its height follows the text rather than
        // the frame.
        val words = LayoutNode(
            id = "scene-words",
            name = "見出しの背景",
            kind = LayoutKind.COLUMN,
            children = listOf(
                frameTextNode(
                    id = "scene-kicker",
                    name = "日付と節気",
                    element = DesignElement(
                        id = "scene-small",
                        kind = ElementKind.TEXT,
                        sourceId = term.id,
                        name = "日付と節気",
                        tokens = listOf(
                            TextToken(sourceId = date.id, field = Field.DATE),
                            literalToken(" ／ "),
                            TextToken(sourceId = term.id),
                        ),
                        styleRole = TextRole.CAPTION,
                    ),
                ),
                frameTextNode(
                    id = "scene-heading",
                    name = "色とモチーフの見出し",
                    element = DesignElement(
                        id = "scene-title",
                        kind = ElementKind.TEXT,
                        sourceId = palette.id,
                        name = "色とモチーフの文章",
                        tokens = listOf(
                            TextToken(sourceId = palette.id, slotId = palette.slots[0].id),
                            literalToken("と、"),
                            TextToken(sourceId = motif.id),
                            literalToken("。"),
                        ),
                        styleRole = TextRole.HEADING,
                    ),
                ),
                frameTextNode(
                    id = "scene-tagline",
                    name = "季節のひとこと",
                    element = DesignElement(
                        id = "scene-letter",
                        kind = ElementKind.TEXT,
                        sourceId = term.id,
                        name = "季節のひとこと",
                        fields = listOf(Field.TAGLINE),
                        styleRole = TextRole.BODY,
                    ),
                ),
            ),
            heightMode = HeightMode.CONTENT,
            background = "auto",
            padding = if (frame == FrameProfile.SQUARE) 4f else if (compact) 9f else 16f,
            gap = if (frame == FrameProfile.SQUARE) 2f else if (compact) 4f else 8f,
            paddingX = when (frame) {
                // Only WIDE and SQUARE set horizontal padding. For other frames it stays null and
                // the general padding applies.
                FrameProfile.WIDE -> 22f
                FrameProfile.SQUARE -> 6f
                else -> null
            },
        )

        // The first matching branch wins, so artOnly overrides WIDE. For example, artOnly with
        // WIDE still yields only the art node, with its fixed height set to 0 and no words.
        val artNode = when {
            artOnly -> art.copy(fixedHeight = 0f)
            // In the wide layout the art and the words sit side by side with weights 4 and 6, so
            // the art gets 4 of every 10 parts of the width.
            frame == FrameProfile.WIDE -> LayoutNode(
                id = designId(),
                name = "TOPの景色・横長",
                kind = LayoutKind.ROW,
                children = listOf(
                    art.copy(weight = 4f),
                    words.copy(weight = 6f),
                ),
                padding = 0f,
            )
            else -> LayoutNode(
                id = designId(),
                name = "TOPの景色",
                kind = LayoutKind.COLUMN,
                children = listOf(art, words),
                padding = 0f,
            )
        }
        // Every source is listed and mapped to a role key here, whether or not artOnly removed the
        // elements that use it.
        return WindowDesign(
            name = if (artOnly) "TOPの絵だけ" else "TOPの景色 ${frame.sizeLabel}",
            sources = listOf(palette, motif, term, date, moon),
            root = artNode,
            frame = frame,
            corners = 20f,
            sourceRoles = mapOf(
                "palette" to palette.id,
                "motif" to motif.id,
                "term" to term.id,
                "date" to date.id,
                "moon" to moon.id,
            ),
            primarySlots = palette.slots.map { it.id },
            textStyles = mapOf(
                TextRole.HEADING to TextStyleSpec(
                    size = when (frame) {
                        // Heading sizes step down as the frame shrinks: SQUARE 14, WIDE 17, TALL
                        // 20, and 24 for any other profile.
                        FrameProfile.SQUARE -> 14f
                        FrameProfile.WIDE -> 17f
                        FrameProfile.TALL -> 20f
                        else -> 24f
                    },
                ),
                TextRole.BODY to TextStyleSpec(
                    size = when (frame) {
                        // TALL gets 13. Otherwise compact frames get 12 and the rest get 14, so
                        // WIDE ends up with 12 and LARGE with 14.
                        FrameProfile.TALL -> 13f
                        else -> if (compact) 12f else 14f
                    },
                ),
                TextRole.CAPTION to TextStyleSpec(size = 12f),
            ),
        )
    }

    /**
     * The foreground names palette slot two by its id string, so it depends on the slot ids built
     * in create.
     */
    private fun defaultCircle() = DesignElement(
        id = "scene-circle",
        kind = ElementKind.CIRCLE,
        name = "色2の円",
        box = RelativeBox(x = 0.12f, y = 0.02f, width = 0.65f, height = 0.94f),
        opacity = 100,
        foreground = "palette:scene-color2",
    )

    private fun defaultMainElement() = DesignElement(
        id = "scene-main",
        kind = ElementKind.MOTIF,
        sourceId = "scene-motif",
        name = "主役のモチーフ",
        box = RelativeBox(x = 0.17f, y = 0.03f, width = 0.65f, height = 0.92f),
    )

    /**
     * A token holding only fixed text is placed between source tokens, for example the separator
     * between the date and the term.
     */
    private fun literalToken(text: String) = TextToken(literal = text)

    /**
     * The element is copied with autoPosition set, so text rows are positioned automatically
     * instead of by a box, and each row takes the height of its content.
     */
    private fun frameTextNode(
        id: String,
        name: String,
        element: DesignElement,
    ) = LayoutNode(
        id = id,
        name = name,
        elements = listOf(element.copy(autoPosition = true)),
        padding = 0f,
        heightMode = HeightMode.CONTENT,
    )
}

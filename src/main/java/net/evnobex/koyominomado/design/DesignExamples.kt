/*
 * Builds the catalog of example window designs and turns a catalog index into a finished
 * WindowDesign. createComposition dispatches by position: 25 to 29 go to ThreeColorDesigns, 20 to
 * 24 go to SceneDesigns, 0 comes from DesignPresets, and the rest are assembled here through the
 * private Composition helper, which records every source as the layout tree is built. create then
 * declares recipe roles for indices below 20 and passes every design through QuickDesign.install.
 * Catalog positions are the shared key between names, createComposition, standardRoles and
 * QuickDesign, so the order of entries matters.
 */
package net.evnobex.koyominomado.design

import net.evnobex.koyominomado.data.Lighting

object DesignExamples {
    /**
     * Thirty entries, indices 0 to 29. createComposition branches on these positions and
     * standardRoles keys on 9, 10, 12, 13 and 14, so inserting or moving an entry changes which
     * design each name receives.
     */
    val catalog = listOf(
        DesignExample("季節の一枚", "絵の下に節気と候、その下に日付・曜日・背景の色名。", ExampleCategory.SEASON, true),
        DesignExample("小さな草花", "小さな枠に、節気の草花・木々と余白。", ExampleCategory.ART, true),
        DesignExample("伝統色の札", "一色を大きく飾り、名前と色番号を添える。", ExampleCategory.ART),
        DesignExample("三色の標本", "三つの色と名前を、一組ずつ見比べる。", ExampleCategory.ART, true),
        DesignExample("月の暦", "深い夜色に、今日の月と月齢。", ExampleCategory.SEASON, true),
        DesignExample("ひかりの時計", "昼の長さと、日の出・日の入りをひと目で。", ExampleCategory.SEASON),
        DesignExample("今日の候", "日付と七十二候を、読みやすく左右に。", ExampleCategory.SEASON),
        DesignExample("余白の便り", "短い季節の便りを、ゆったりとした横組みで。", ExampleCategory.WORDS),
        DesignExample("季節の便り", "季節の絵と、今月の短い便り。", ExampleCategory.WORDS),
        DesignExample("色の便り", "色から広がる風景を、短い文章で。", ExampleCategory.WORDS, true),
        DesignExample("暦と小さな便り", "今日の暦、季節の絵、日替わりの便り。", ExampleCategory.WORDS),
        DesignExample("昼と夜の景色", "昼は絵を、夜は小さな月も楽しむ。", ExampleCategory.SEASON),
        DesignExample("三輪の庭", "異なる三輪を、大小と高さをつけて飾る。", ExampleCategory.ART),
        DesignExample("机の片隅", "本、一輪挿し、湯のみを、ゆったりと。", ExampleCategory.ART),
        DesignExample("二枚の屏風", "二つの窓を並べて、一続きの花景色に。", ExampleCategory.ART),
        DesignExample("写真の一枚", "写真を選んで完成。下に短い文字を添える。", ExampleCategory.STARTER),
        DesignExample("絵に文字を添える", "絵の位置と自分の文字を調整して仕上げる。", ExampleCategory.STARTER),
        DesignExample("白紙からつくる", "サイズと分け方から、自由につくる。", ExampleCategory.STARTER),
        DesignExample("つぼみの記録", "12日でめぐる、花の小さな物語。", ExampleCategory.SEASON),
        DesignExample("暮らしの四景", "日付、候、配色、季節の便りを四つの区画に。", ExampleCategory.WORDS),
        DesignExample("TOPの景色", "絵、淡い円、月、三色と、色とモチーフの見出し。", ExampleCategory.SEASON, true),
        DesignExample("TOPの景色・縦長", "同じ景色を縦長に。文字量に合わせて高さを決めます。", ExampleCategory.SEASON),
        DesignExample("TOPの景色・横長", "左に絵、右に見出しとひとこと。", ExampleCategory.SEASON),
        DesignExample("TOPの景色・小さく", "同じ内容を2×2で。大きい文字は警告で確認できます。", ExampleCategory.SEASON),
        DesignExample("TOPの絵だけ", "主役、円、小さな月と三色を個別に編集できます。", ExampleCategory.ART),
        DesignExample("ふたつの丸", "大小の丸と草花。下に三色の見本と名前を揃える。", ExampleCategory.THREE_COLORS, true),
        DesignExample("色の縁", "二色の縁と季節の余白。使った三色の名前もひと目で。", ExampleCategory.THREE_COLORS, true),
        DesignExample("二枚の色紙", "ずらした台紙と小さな印。三色の見本と名前を添える。", ExampleCategory.THREE_COLORS),
        DesignExample("かさね帯", "左に絵、右に暦と三色の名前。下には二色の帯。", ExampleCategory.THREE_COLORS),
        DesignExample("三色帖", "絵と暦の下に、大きめの色見本と三色の名前。", ExampleCategory.THREE_COLORS)
    )

    /**
     * Kept in catalog order, so position i here names the design that create(i) builds.
     */
    val names: List<String> = catalog.map { it.name }

    /**
     * Roles are declared only for indices below 20, the designs built in this file; the
     * SceneDesigns and ThreeColorDesigns results skip that step. Every design, whatever its
     * origin, then goes through QuickDesign.install with the same index.
     */
    fun create(index: Int): WindowDesign =
        createComposition(index).let { design -> if (index < 20) RecipeRoles.declare(design, standardRoles(index)) else design }.let { design -> QuickDesign.install(design, index) }

    // Maps recipe roles to the source ids used by the example at this index.
    private fun standardRoles(index: Int): Map<String, String> {
        // The motif role points at whichever source plays the main picture: the center flower for
        // the gardens at 12 and 14, the vase at 13, and the plain motif source elsewhere.
        val role = when (index) { 12, 14 -> "garden-center"; 13 -> "vase"; else -> "motif" }
        // Entries on the right of + replace same-keyed entries of RecipeRoles.standard. The ids
        // listed must match the ids passed to Composition.source below. Unreferenced sources are
        // filtered out of each design, so an id such as moon exists only in the designs that draw
        // it.
        return RecipeRoles.standard + mapOf(
            "motif" to role, "moon" to "moon", "sun" to "sun", "image" to "photo", "custom" to "caption",
            "story" to when (index) { 9 -> "color-story"; 10 -> "letter"; else -> "season" }, "bloom" to "bloom",
            "extra:garden-left" to "garden-left", "extra:garden-right" to "garden-right", "extra:book" to "book", "extra:cup" to "cup"
        )
    }

    /**
     * Builds the layout tree and source list for one index, plus its frame profile, background
     * tint and lighting. Before returning, it drops the sources that the layout does not use.
     */
    private fun createComposition(index: Int): WindowDesign {
        // Throws IllegalArgumentException for any index outside 0 to 29.
        require(index in catalog.indices)
        // Maps 25..29 onto ThreeColorDesigns positions 0..4.
        if (index >= 25) return ThreeColorDesigns.create(index - 25)
        // 20 takes LARGE, 21 TALL, 22 WIDE, 23 and 24 SQUARE; the second argument is true only for
        // 24, which is what tells the two square entries apart.
        if (index >= 20) return SceneDesigns.create(listOf(FrameProfile.LARGE, FrameProfile.TALL, FrameProfile.WIDE, FrameProfile.SQUARE, FrameProfile.SQUARE)[index - 20], index == 24)
        // Index 0 takes its whole design from DesignPresets and only its name from the catalog, so
        // none of the sources or defaults below apply to it.
        if (index == 0) return DesignPresets.create().copy(name = catalog[index].name)
        val nodes = Composition()
        // These four sources are created for every index. Any of them that no element ends up
        // referencing is removed at the end, except the palette.
        val term = nodes.source("term", SourceKind.TERM)
        val kou = nodes.source("kou", SourceKind.KOU)
        val motif = nodes.source("motif", SourceKind.MOTIF)
        val color = nodes.source("palette", SourceKind.PALETTE)
        // Replaces the palette with three slots, color1 to color3, with index 0 to 2; layouts
        // below bind to these slot names through their slotIds, so the names must stay in step.
        nodes.replace(color.copy(slots = (1..3).map { PaletteSlot("color$it", role = it - 1) }))
        // Defaults for branches that do not override them: a square frame, auto tint and AUTO
        // lighting.
        var profile = FrameProfile.SQUARE; var tint = "auto"; var lighting = Lighting.AUTO
        val layout = when (index) {
            0 -> createSeasonal(nodes, motif, term, kou)
            1 -> nodes.art("草花と余白", nodes.picture(motif, RelativeBox(0.14f, 0.06f, 0.72f, 0.86f))).copy(padding = 6f).also { profile = FrameProfile.SMALL }
            2 -> {
                // Uses nodes.get(color) so that the copy starts from the three-slot version stored
                // by the replace above; copying the local color would discard those slots.
                nodes.replace(nodes.get(color).copy(paletteCount = 1))
                nodes.column("色の札", arrayOf(nodes.art("大きな色", DesignElement(kind = ElementKind.COLOR, sourceId = color.id, corners = 4f, slotIds = listOf("color1"))).copy(weight = 6f),
                    nodes.texts("色の名前", listOf(nodes.text(color, Field.TITLE, 20f, 2).copy(slotIds = listOf("color1")))).copy(weight = 2f),
                    nodes.texts("色番号", listOf(nodes.text(color, Field.HEX, 12f, 1).copy(serif = false, slotIds = listOf("color1")))).copy(weight = 1.5f)), 12f, 5f)
            }
            3 -> {
                profile = FrameProfile.WIDE
                // Each card pairs a swatch with its name in weights 7 to 3, and both are bound to
                // the same slot, color1 to color3, so card i always shows one color with its own
                // name.
                val cards = (1..3).map { i -> nodes.column("色$i", arrayOf(nodes.art("色$i の見本", DesignElement(kind = ElementKind.PALETTE, sourceId = color.id, corners = 3f, slotIds = listOf("color$i"))).copy(weight = 7f),
                    nodes.texts("色$i の名前", listOf(nodes.text(color, Field.TITLE, 15f, 2).copy(slotIds = listOf("color$i"))), Align.CENTER).copy(weight = 3f)), gap = 7f) }
                nodes.row("三色の標本", cards.toTypedArray(), 12f, 10f)
            }
            4 -> {
                // The dark tint and NIGHT lighting are set together here and nowhere else in this
                // file.
                val moon = nodes.source("moon", SourceKind.MOON); tint = "#233337"; lighting = Lighting.NIGHT
                nodes.column("月の暦", arrayOf(
                    nodes.art("今日の月", DesignElement(kind = ElementKind.MOON, sourceId = moon.id, box = RelativeBox(0.2f, 0.02f, 0.6f, 0.94f)))
                        .copy(weight = 5f), nodes.label("月の名前", moon, Field.TITLE, 15f, 1, Align.CENTER).copy(weight = 2f),
                    nodes.label("月齢", moon, Field.AGE, 12f, 1, Align.CENTER, serif = false).copy(weight = 1.7f)), 12f, 3f)
            }
            5 -> {
                profile = FrameProfile.WIDE
                val sun = nodes.source("sun", SourceKind.SUN)
                // Three bands weighted 2.5, 4 and 2.5: title and region inline at the top, the sun
                // drawing in the middle, and rise and set side by side below.
                nodes.column("ひかりの時計", arrayOf(
                    nodes.texts("昼の長さと地域", listOf(nodes.text(sun, Field.TITLE, 17f, 1), nodes.text(sun, Field.REGION, 12f, 1)), flow = TextFlow.ROW).copy(weight = 2.5f),
                    nodes.art("日の動き", DesignElement(kind = ElementKind.SUN, sourceId = sun.id, box = RelativeBox(0.04f, 0.08f, 0.92f, 0.82f))).copy(weight = 4f),
                    nodes.texts("日の出と日の入り", listOf(nodes.text(sun, Field.RISE, 13f, 1), nodes.text(sun, Field.SET, 13f, 1)), Align.CENTER, flow = TextFlow.ROW, gap = 14f).copy(weight = 2.5f)), 12f, 4f)
            }
            6 -> {
                profile = FrameProfile.WIDE
                val date = nodes.source("date", SourceKind.DATE)
                // The date column and the kou column share the row in weights 3.5 and 6.5, which
                // sum to 10.
                val today = nodes.column("今日の日付", arrayOf(nodes.label("日付", date, Field.DATE, 19f, 2, Align.CENTER).copy(weight = 3f), nodes.label("曜日", date, Field.WEEKDAY, 12f, 1, Align.CENTER, serif = false).copy(weight = 1f)), gap = 4f).copy(weight = 3.5f)
                val kouColumn = nodes.column("七十二候", arrayOf(nodes.label("候の名前", kou, Field.TITLE, 20f, 2).copy(weight = 3f), nodes.label("候の読み", kou, Field.READING, 12f, 3).copy(weight = 3f), nodes.label("候の期間", kou, Field.PERIOD, 12f, 2, serif = false).copy(weight = 2f)), gap = 3f).copy(weight = 6.5f)
                nodes.row("今日の候", arrayOf(today, kouColumn), 10f, 8f)
            }
            7 -> {
                profile = FrameProfile.TALL
                val story = nodes.source("season", SourceKind.SEASON)
                // Only the scene gets a weight; the heading and body use HeightMode.CONTENT
                // instead.
                nodes.column("余白の便り", arrayOf(createScene(nodes, motif).copy(weight = 5f), nodes.label("便りの見出し", story, Field.TITLE, 21f).copy(heightMode = HeightMode.CONTENT),
                    nodes.label("便りの本文", story, Field.DESCRIPTION, 15f).copy(heightMode = HeightMode.CONTENT)), 14f, 10f)
            }
            8 -> {
                profile = FrameProfile.LARGE
                val story = nodes.source("season", SourceKind.SEASON)
                nodes.column("季節の便り", arrayOf(createScene(nodes, motif).copy(weight = 5f), nodes.label("便りの見出し", story, Field.TITLE, 23f).copy(weight = 2f),
                    nodes.label("便りの本文", story, Field.DESCRIPTION, 16f).copy(weight = 3f)), 20f, 6f)
            }
            9 -> {
                profile = FrameProfile.WIDE
                // The color-story id matches the story role that standardRoles assigns to index 9.
                val story = nodes.source("color-story", SourceKind.COLOR_STORY)
                nodes.column("色の便り", arrayOf(nodes.label("色の情景", story, Field.DESCRIPTION, 22f, align = Align.CENTER).copy(weight = 5f),
                    nodes.label("便りの題", story, Field.TITLE, 13f, align = Align.END).copy(weight = 1.5f)), 16f, 6f)
            }
            10 -> {
                profile = FrameProfile.LARGE
                val date = nodes.source("date", SourceKind.DATE)
                // The letter id matches the story role for index 10, and TextFlow.ROW puts the
                // date and term title on one line above the scene.
                val letter = nodes.source("letter", SourceKind.MIX)
                nodes.column("暦と小さな便り", arrayOf(
                    nodes.texts("今日の暦", listOf(nodes.text(date, Field.DATE, 16f, 1), nodes.text(term, Field.TITLE, 16f, 1)), flow = TextFlow.ROW, gap = 12f).copy(weight = 1.6f),
                    createScene(nodes, motif).copy(weight = 5f),
                    nodes.label("便りの見出し", letter, Field.TITLE, 21f, 2).copy(weight = 2.2f), nodes.label("便りの本文", letter, Field.DESCRIPTION, 15f, 4).copy(weight = 3.2f)), 18f, 6f)
            }
            11 -> {
                val moon = nodes.source("moon", SourceKind.MOON)
                // The moon box spans x 0.74 to 0.98 and y 0.02 to 0.32, the upper-right corner of
                // the scene, and is shown only when visibility is NIGHT.
                createSeasonal(nodes, motif, term, kou, DesignElement(kind = ElementKind.MOON, sourceId = moon.id, box = RelativeBox(0.74f, 0.02f, 0.24f, 0.3f), whenVisible = Visibility.NIGHT))
            }
            // This is the unshared garden at WIDE; index 14 below uses the shared form and keeps
            // the default SQUARE frame.
            12 -> { profile = FrameProfile.WIDE; nodes.garden(false) }
            13 -> {
                // The three object sources use fixed choice strings instead of auto, and their ids
                // vase, book and cup match the roles in standardRoles.
                profile = FrameProfile.WIDE; val vase = nodes.source("vase", SourceKind.MOTIF, "ichirin"); val book = nodes.source("book", SourceKind.MOTIF, "hon"); val cup = nodes.source("cup", SourceKind.MOTIF, "chawan")
                // The book sits low at the left, the vase spans nearly the full height in the
                // middle, and the cup sits low at the right. The line element at y 0.88 has no
                // source and sits beneath them.
                nodes.art("机の上", nodes.picture(book, RelativeBox(0.06f, 0.49f, 0.35f, 0.37f)), nodes.picture(vase, RelativeBox(0.4f, 0.03f, 0.3f, 0.86f)),
                    nodes.picture(cup, RelativeBox(0.73f, 0.57f, 0.22f, 0.28f)), DesignElement(kind = ElementKind.LINE, box = RelativeBox(0.05f, 0.88f, 0.9f, 0.012f), foreground = "auto")).copy(padding = 10f)
            }
            14 -> nodes.garden(true)
            15 -> {
                // The ids photo and caption match the image and custom roles; the caption starts
                // with default text.
                profile = FrameProfile.WIDE; val image = nodes.source("photo", SourceKind.IMAGE); val text = nodes.source("caption", SourceKind.CUSTOM, text = "今日の一枚")
                // In the stack, the photo fills the area with COVER and the caption panel overlays
                // y 0.65 to 0.95.
                nodes.stack("写真と文字", arrayOf(nodes.art("写真", DesignElement(kind = ElementKind.IMAGE, sourceId = image.id, fit = Fit.COVER)),
                    nodes.label("写真に添える文字", text, Field.TITLE, 18f, 2).copy(box = RelativeBox(0.05f, 0.65f, 0.9f, 0.3f), padding = 8f, background = "#F5F1E7", opacity = 92, corners = 8f)), 10f)
            }
            16 -> {
                profile = FrameProfile.WIDE; val text = nodes.source("caption", SourceKind.CUSTOM, text = "季節を、\nひとつ。")
                // The picture occupies x 0.48 to 0.96 and the text x 0.06 to 0.46, leaving a 0.02
                // gap between them.
                nodes.stack("絵に文字を添える", arrayOf(nodes.art("右の絵", nodes.picture(motif)).copy(box = RelativeBox(0.48f, 0.04f, 0.48f, 0.9f)), nodes.label("自分の文字", text, Field.TITLE, 27f, 3).copy(box = RelativeBox(0.06f, 0.18f, 0.4f, 0.66f))), 12f)
            }
            // No elements or children are given here; the palette still survives the source filter
            // below because it is kept by kind.
            17 -> LayoutNode(name = "自由な領域", padding = 12f)
            18 -> {
                // The bloom id matches the bloom role in standardRoles.
                profile = FrameProfile.WIDE; val bloom = nodes.source("bloom", SourceKind.BLOOM)
                nodes.row("つぼみの記録", arrayOf(nodes.art("変わる花", nodes.picture(bloom)).copy(weight = 5f),
                    nodes.column("花の物語", arrayOf(nodes.label("花の段階", bloom, Field.TITLE, 21f, 2).copy(weight = 3f),
                        nodes.label("花の記録", bloom, Field.DESCRIPTION, 13f, 3).copy(weight = 4f)), gap = 5f).copy(weight = 5f)), 14f, 12f)
            }
            else -> {
                // Reached only by index 19, because 0 to 18 are matched above and 20 upward return
                // early.
                profile = FrameProfile.LARGE; val date = nodes.source("date", SourceKind.DATE); val story = nodes.source("season", SourceKind.SEASON)
                // For position i, mapIndexed sets column i / 2 and row i % 2, giving date at
                // (0,0), kou at (0,1), colors at (1,0) and letter at (1,1). The lambda's index
                // shadows the method's index parameter.
                val primary = listOf(
                    nodes.column("日付", arrayOf(nodes.label("今日", date, Field.DATE, 25f, 2).copy(weight = 3f), nodes.label("曜日", date, Field.WEEKDAY, 12f, 1, serif = false).copy(weight = 1f))),
                    nodes.column("七十二候", arrayOf(nodes.label("候の名前", kou, Field.TITLE, 21f, 3).copy(weight = 3f), nodes.label("節気", term, Field.TITLE, 12f, 1).copy(weight = 1f))),
                    nodes.column("季節の色", arrayOf(nodes.art("三つの色", DesignElement(kind = ElementKind.PALETTE, sourceId = color.id, arrangement = Arrangement.ROW, shape = Shape.CIRCLE)).copy(weight = 2f), nodes.label("色の名前", color, Field.TITLE, 12f, 3).copy(weight = 2f))),
                    nodes.column("季節の便り", arrayOf(nodes.label("便りの見出し", story, Field.TITLE, 18f, 3).copy(weight = 3f), nodes.label("便りの本文", story, Field.DESCRIPTION, 12f, 4).copy(weight = 4f)))).mapIndexed { index, node -> node.copy(column = index / 2, row = index % 2, gap = 4f, padding = 6f, corners = 8f) }
                LayoutNode(name = "暮らしの四景", kind = LayoutKind.GRID, children = primary, gap = 10f, padding = 14f)
            }
        }
        // Keep only sources the layout actually references, plus the palette.
        val visibleSources = layout.leaves().flatMap { it.elements }.map { it.sourceId }.toSet()
        // A source is kept if any leaf element references its id, or if it is the palette.
        // Profile, tint and lighting are whatever the branch left, or else the defaults.
        return WindowDesign(name = catalog[index].name, frame = profile, root = layout, sources = nodes.sources.filter { it.id in visibleSources || it.kind == SourceKind.PALETTE }, background = tint, lighting = lighting)
    }

    /**
     * Places the motif in a centered box from x 0.15 to 0.85 and appends any extra elements after
     * it in the same node.
     */
    private fun createScene(nodes: Composition, motif: DesignSource, vararg elements: DesignElement): LayoutNode =
        nodes.art("絵の領域", nodes.picture(motif, RelativeBox(0.15f, 0.02f, 0.7f, 0.94f)), *elements)

    /**
     * Puts the term title at 17 over the kou title at 12, inline with a 7 gap.
     */
    private fun createAlmanac(nodes: Composition, term: DesignSource, kou: DesignSource): LayoutNode = nodes.texts(
        "節気と候", listOf(nodes.text(term, Field.TITLE, 17f, 2), nodes.text(kou, Field.TITLE, 12f, 2)), flow = TextFlow.ROW, gap = 7f
    )

    /**
     * Splits a column 7 to 3 between the scene and the almanac. Extra elements pass straight into
     * the scene, which is how index 11 adds its moon.
     */
    private fun createSeasonal(
        nodes: Composition, motif: DesignSource, term: DesignSource, kou: DesignSource, vararg elements: DesignElement
    ): LayoutNode = nodes.column("季節の一枚", arrayOf(
        createScene(nodes, motif, *elements).copy(weight = 7f),
        createAlmanac(nodes, term, kou).copy(weight = 3f)
    ), 10f, 4f)

    /**
     * Collects sources in creation order while the layout is built. replace and get match by id
     * and act on the first match, so ids within one composition should be unique.
     */
    private class Composition {
        val sources = mutableListOf<DesignSource>()
        // Every call appends, even for a repeated id. The label is the id, and followTheme is true
        // only for MOTIF and PALETTE.
        fun source(id: String, kind: SourceKind, choice: String = "auto", text: String = ""): DesignSource = DesignSource(id, kind, choice = choice, text = text, label = id, followTheme = kind in listOf(SourceKind.MOTIF, SourceKind.PALETTE))
            .also { sources += it }
        // If no source has this id, indexOfFirst gives -1 and the assignment throws
        // IndexOutOfBoundsException.
        fun replace(source: DesignSource) { sources[sources.indexOfFirst { it.id == source.id }] = source }
        // Throws NoSuchElementException if no source has this id.
        fun get(source: DesignSource): DesignSource = sources.first { it.id == source.id }

        // The default box spans x 0.08 to 0.92 and y 0.03 to 0.97.
        fun picture(source: DesignSource, box: RelativeBox = RelativeBox(0.08f, 0.03f, 0.84f, 0.94f)): DesignElement =
            DesignElement(kind = ElementKind.MOTIF, sourceId = source.id, box = box)

        // The lines argument is not used in the body; the label helper sets maxLines separately.
        fun text(source: DesignSource, field: Field, size: Float, lines: Int = 3): DesignElement =
            DesignElement(kind = ElementKind.TEXT, sourceId = source.id, name = field.label, fields = listOf(field),
                fontSize = size, lineSpacing = 1.2f, letterSpacing = 0f, shrink = true)

        // Stamps the alignment onto every item and sets INLINE arrangement for ROW flow, COLUMN
        // otherwise, with autoPosition on. Flow, gap and alignment are also stored on the node
        // itself.
        fun texts(
            name: String, items: List<DesignElement>, align: Align = Align.START, flow: TextFlow = TextFlow.COLUMN, gap: Float = 4f
        ): LayoutNode = LayoutNode(
            name = name,
            elements = items.map { it.copy(align = align, arrangement = if (flow == TextFlow.ROW) Arrangement.INLINE else Arrangement.COLUMN, autoPosition = true) },
            padding = 0f,
            textFlow = flow,
            textGap = gap,
            textAlign = align
        )

        // Wraps one text in its own node and renames the element after the node. maxLines becomes
        // 0 for vertical text and lines otherwise, so label is where the lines argument takes
        // effect.
        fun label(
            name: String, source: DesignSource, field: Field, size: Float, lines: Int = 3, align: Align = Align.START,
            serif: Boolean = true, vertical: Boolean = false
        ): LayoutNode = texts(name, listOf(text(source, field, size, lines).copy(name = name, maxLines = if (vertical) 0 else lines, vertical = vertical, serif = serif)), align)

        fun art(name: String, vararg items: DesignElement): LayoutNode = LayoutNode(name = name, elements = items.toList(), padding = 0f)
        // column, row and stack only wrap the given nodes with a kind, name and padding; stack
        // takes no gap.
        fun column(name: String, nodes: Array<LayoutNode>, padding: Float = 0f, gap: Float = 0f): LayoutNode =
            LayoutNode(kind = LayoutKind.COLUMN, children = nodes.toList(), name = name, padding = padding, gap = gap)
        fun row(name: String, nodes: Array<LayoutNode>, padding: Float = 0f, gap: Float = 0f): LayoutNode =
            LayoutNode(kind = LayoutKind.ROW, children = nodes.toList(), name = name, padding = padding, gap = gap)
        fun stack(name: String, nodes: Array<LayoutNode>, padding: Float = 0f): LayoutNode =
            LayoutNode(kind = LayoutKind.STACK, children = nodes.toList(), name = name, padding = padding)

        // Three fixed flowers with hand-placed boxes; the shared version drops padding and sets
        // shared.
        fun garden(shared: Boolean): LayoutNode {
            // This local list shadows the sources field, but source() still appends each flower to
            // the field.
            val sources = listOf(
                source("garden-left", SourceKind.MOTIF, "cosmos"), source("garden-center", SourceKind.MOTIF, "kikyo"), source("garden-right", SourceKind.MOTIF, "hagi")
            )
            // The boxes follow the same order as the sources, left, center and right. The center
            // box is the widest and tallest, and the bottoms fall at 0.89, 0.91 and 0.89.
            val boxes = listOf(
                RelativeBox(0.04f, 0.24f, 0.28f, 0.65f), RelativeBox(0.34f, 0.05f, 0.32f, 0.86f), RelativeBox(0.7f, 0.3f, 0.25f, 0.59f)
            )
            return art("三輪の花", *sources.mapIndexed { index, source -> picture(source, boxes[index]) }.toTypedArray()).copy(
                padding = if (shared) 0f else 8f, shared = shared
            )
        }
    }
}

/*
 * Converts a WindowDesign to and from a versioned JSON string using org.json. encode checks the
 * design, builds a JSONObject tree through the write helpers and stamps schemaVersion 1. decode
 * limits the input size and bracket nesting, parses the text and checks the version. It then
 * rebuilds the design through the matching read helpers and checks it again. Each read helper
 * starts from a default instance and copies in whatever keys are present, so missing keys fall
 * back to defaults. Any exception during decode, such as an unknown enum name or an array over
 * 2048 entries, yields null instead.
 */
package net.evnobex.koyominomado.design

import net.evnobex.koyominomado.data.ChangePace
import net.evnobex.koyominomado.data.Lighting
import net.evnobex.koyominomado.data.PaperStyle
import net.evnobex.koyominomado.data.Season
import org.json.JSONArray
import org.json.JSONObject

/**
 * Json 本文の直列化（schemaVersion付き）。
 */
object DesignCodec {

    /**
     * Returns the compact text from JSONObject.toString, with the design tree written recursively
     * through the write helpers below.
     */
    fun encode(value: WindowDesign): String {
        // Only designs whose validate() result is empty are written. An invalid design makes
        // require throw IllegalArgumentException to the caller instead of returning text, so
        // encode accepts the same designs that decode's final check lets through.
        require(value.validate().isEmpty())
        // schemaVersion is added after the design fields, and decode accepts only this exact
        // value, so both sides must agree on it.
        return writeWindowDesign(value).put("schemaVersion", 1).toString()
    }

    /**
     * Every failure inside the block is caught by runCatching and turned into null, so callers
     * only ever get a design or null. This covers a failed require, a parse error, a missing
     * required key and an unknown enum name.
     */
    fun decode(raw: String?): WindowDesign? = runCatching {
        // A null string, or one longer than 2,000,000 characters, is rejected before any scanning
        // or parsing.
        require(raw != null && raw.length <= 2_000_000)
        // 文字列外の括弧の入れ子を64段までに制限する
        var depth = 0; var inString = false; var escaped = false
        // The scan tracks string state so that brackets inside string values are not counted. For
        // the input {"a":"{["} the depth only reaches 1, because the brace and bracket after the
        // second quote sit inside a string.
        for (c in raw) {
            // Branch order matters: the escaped check runs first, so the one character after a
            // backslash is never taken as a quote or bracket. For "\"{" the escaped quote keeps
            // the string open, and the brace is not counted. A backslash sets escaped only inside
            // a string.
            when { escaped -> escaped = false
                inString && c == '\\' -> escaped = true
                c == '"' -> inString = !inString
                // Depth is raised before the check, so the 65th unclosed bracket fails. This
                // bounds how deeply the parser and the recursive readLayoutNode can descend, since
                // each layout level adds a node object and a children array.
                !inString && (c == '{' || c == '[') -> { require(++depth <= 64) }
                // Closing brackets only decrement, so the depth can go negative here; an
                // unbalanced input is left for JSONObject to reject.
                !inString && (c == '}' || c == ']') -> depth--
            }
        }
        // JSONObject throws on malformed text or on a top-level value that is not an object, and
        // runCatching turns that into null.
        val json = JSONObject(raw)
        // getInt throws when schemaVersion is missing, so unversioned text is rejected just like a
        // wrong version.
        require(json.getInt("schemaVersion") == 1)
        val decoded = readWindowDesign(json)
        // The rebuilt design gets the same check encode applies, so defaults filled in for missing
        // keys must still form a valid design.
        require(decoded.validate().isEmpty())
        decoded
    }.getOrNull()

    /**
     * A missing key and a value that is not an array both give an empty array. List properties
     * read through this helper therefore become empty rather than keeping their defaults.
     */
    private fun array(json: JSONObject, key: String) = json.optJSONArray(key) ?: JSONArray()

    /**
     * Every array read goes through here. An array longer than 2048 entries makes the whole decode
     * fail rather than being cut short.
     */
    private fun indices(array: JSONArray): IntRange {
        require(array.length() <= 2048)
        return 0 until array.length()
    }

    /**
     * Writes each PaletteSlot property under a key of the same name, and readPaletteSlot reads the
     * same six keys back.
     */
    private fun writePaletteSlot(v: PaletteSlot) =
    JSONObject().put("role",v.role).put("selectionKey",v.selectionKey).put("id",v.id)
        .put("colorId",v.colorId).put("hex",v.hex).put("name",v.name)

/**
 * Starts from a default PaletteSlot and copies over each key found, so a missing key keeps that
 * property's default. The other read helpers follow the same pattern.
 */
private fun readPaletteSlot(j: JSONObject) = PaletteSlot().run { copy(
    role = j.optInt("role",role),
    selectionKey = j.optString("selectionKey",selectionKey),
    id = j.optString("id",id),
    colorId = j.optString("colorId",colorId),
    hex = j.optString("hex",hex),
    name = j.optString("name",name),
) }

/**
 * The field enum is stored by its constant name, so stored text only reads back while that name
 * still exists in Field.
 */
private fun writeTextToken(v: TextToken) =
    JSONObject().put("sourceId",v.sourceId).put("field",v.field.name).put("literal",v.literal).put("slotId",v.slotId)

/**
 * An unknown field name makes Field.valueOf throw, which fails the whole decode. A missing name
 * keeps the default token's field.
 */
private fun readTextToken(j: JSONObject) = TextToken().run { copy(
    sourceId = j.optString("sourceId",sourceId),
    field = Field.valueOf(j.optString("field",field.name)),
    literal = j.optString("literal",literal),
    slotId = j.optString("slotId",slotId),
) }

/**
 * The four Float values are written as JSON numbers and later read back through optDouble, then
 * narrowed to Float.
 */
private fun writeRelativeBox(v: RelativeBox) =
    JSONObject().put("x",v.x).put("y",v.y).put("width",v.width).put("height",v.height)

/**
 * A missing coordinate keeps the RelativeBox default for that property. For example, {"x":0.5}
 * yields a box with x 0.5 and the default y, width and height.
 */
private fun readRelativeBox(j: JSONObject) = RelativeBox().run { copy(
    x = j.optDouble("x",x.toDouble()).toFloat(),
    y = j.optDouble("y",y.toDouble()).toFloat(),
    width = j.optDouble("width",width.toDouble()).toFloat(),
    height = j.optDouble("height",height.toDouble()).toFloat(),
) }

/**
 * Nullable properties (seasonTarget, pace, at) are written as JSON null rather than left out.
 * Enums are written by name, and slots become nested objects built by writePaletteSlot.
 */
private fun writeDesignSource(v: DesignSource) =
    JSONObject().put("followTheme",v.followTheme).put("backgroundTarget",v.backgroundTarget).put("selection",v.selection.name)
        .put("seasonTarget", v.seasonTarget?.name ?: JSONObject.NULL).put("termTarget",v.termTarget).put("paletteCount",v.paletteCount).put("selectionKey",v.selectionKey).put("id",v.id)
        .put("kind",v.kind.name).put("label",v.label).put("choice",v.choice).put("candidates",JSONArray(v.candidates))
        .put("seed",v.seed).put("pace",v.pace?.name ?: JSONObject.NULL).put("at",v.at ?: JSONObject.NULL).put("region",v.region)
        .put("text",v.text).put("index",v.index).put("moonAge",v.moonAge)
        .put("slots",JSONArray(v.slots.map(::writePaletteSlot))).put("weights",JSONArray(v.weights)).put("linkedId",v.linkedId)

/**
 * The base instance uses SourceKind.MOTIF to satisfy the constructor, so a missing kind leaves
 * MOTIF. Nullable values are read behind isNull, which is true for both JSON null and an absent
 * key. As a result, a missing pace, at or seasonTarget reads as null rather than the default.
 * Lists read through array become empty when absent. The exception is weights, which keeps the
 * default list unless the key exists.
 */
private fun readDesignSource(j: JSONObject) = DesignSource(kind = SourceKind.MOTIF).run { copy(
    id = j.optString("id",id),
    kind = SourceKind.valueOf(j.optString("kind",kind.name)),
    label = j.optString("label",label),
    choice = j.optString("choice",choice),
    candidates = array(j,"candidates").let { a -> indices(a).map { a.getString(it) } },
    seed = j.optInt("seed",seed),
    pace = j.takeIf { !it.isNull("pace") }?.getString("pace")?.let(ChangePace::valueOf),
    at = j.takeIf { !it.isNull("at") }?.getLong("at"),
    region = j.optString("region",region),
    text = j.optString("text",text),
    index = j.optInt("index",index),
    moonAge = j.optDouble("moonAge",moonAge.toDouble()).toFloat(),
    slots = array(j,"slots").let { a -> indices(a).map { readPaletteSlot(a.getJSONObject(it)) } },
    weights = if (j.has("weights")) array(j,"weights").let { a -> indices(a).map { a.getInt(it) } } else weights,
    linkedId = j.optString("linkedId",linkedId),
    selectionKey = j.optString("selectionKey",selectionKey),
    selection = ContentSelection.valueOf(j.optString("selection",selection.name)),
    seasonTarget = j.takeIf { !it.isNull("seasonTarget") }?.getString("seasonTarget")?.let(Season::valueOf),
    termTarget = j.optInt("termTarget",termTarget),
    paletteCount = j.optInt("paletteCount",paletteCount),
    followTheme = j.optBoolean("followTheme",followTheme),
    backgroundTarget = j.optString("backgroundTarget",backgroundTarget),
) }

/**
 * Writes every DesignElement property, nesting box through writeRelativeBox, tokens through
 * writeTextToken and fields as a list of enum names. paper, styleRole, paddingX and paddingY are
 * written as JSON null when unset.
 */
private fun writeDesignElement(v: DesignElement) =
    JSONObject().put("quickHidden",v.quickHidden).put("styleRole",v.styleRole?.name ?: JSONObject.NULL).put("keepTogether",v.keepTogether).put("inheritRowStyle",v.inheritRowStyle).put("id",v.id)
        .put("kind",v.kind.name).put("sourceId",v.sourceId).put("name",v.name).put("box",writeRelativeBox(v.box)).put("visible",v.visible)
        .put("whenVisible",v.whenVisible.name).put("opacity",v.opacity).put("rotation",v.rotation).put("fit",v.fit.name).put("priority",v.priority)
        .put("fields",JSONArray(v.fields.map(Field::name))).put("tokens",JSONArray(v.tokens.map(::writeTextToken))).put("arrangement",v.arrangement.name)
        .put("align",v.align.name).put("verticalAlign",v.verticalAlign).put("vertical",v.vertical).put("serif",v.serif).put("bold",v.bold).put("fontSize",v.fontSize)
        .put("lineSpacing",v.lineSpacing).put("letterSpacing",v.letterSpacing).put("maxLines",v.maxLines).put("shrink",v.shrink)
        .put("minFont",v.minFont).put("foreground",v.foreground).put("background",v.background).put("padding",v.padding)
        .put("paddingX", v.paddingX ?: JSONObject.NULL)
        .put("paddingY", v.paddingY ?: JSONObject.NULL).put("corners",v.corners)
        .put("shape",v.shape.name).put("slotIds",JSONArray(v.slotIds)).put("showNames",v.showNames).put("showColorMarker",v.showColorMarker).put("paper",v.paper?.name ?: JSONObject.NULL)
        .put("autoPosition",v.autoPosition).put("cropX",v.cropX).put("cropY",v.cropY).put("imageZoom",v.imageZoom)
        .put("tateChuYoko",v.tateChuYoko).put("layoutHidden",v.layoutHidden).put("dateFormat",v.dateFormat.name).put("weekdayFormat",v.weekdayFormat.name)

/**
 * Element kind falls back to ElementKind.MOTIF when absent. An absent box keeps the default box,
 * while absent fields, tokens and slotIds become empty lists. An absent paper, paddingX, paddingY
 * or styleRole becomes null. An unknown name for any enum-typed property fails the decode.
 */
private fun readDesignElement(j: JSONObject) = DesignElement(kind = ElementKind.MOTIF).run { copy(
    id = j.optString("id",id),
    kind = ElementKind.valueOf(j.optString("kind",kind.name)),
    sourceId = j.optString("sourceId",sourceId),
    name = j.optString("name",name),
    box = j.optJSONObject("box")?.let(::readRelativeBox) ?: box,
    visible = j.optBoolean("visible",visible),
    whenVisible = Visibility.valueOf(j.optString("whenVisible",whenVisible.name)),
    opacity = j.optInt("opacity",opacity),
    rotation = j.optDouble("rotation",rotation.toDouble()).toFloat(),
    fit = Fit.valueOf(j.optString("fit",fit.name)),
    priority = j.optInt("priority",priority),
    fields = array(j,"fields").let { a -> indices(a).map { Field.valueOf(a.getString(it)) } },
    tokens = array(j,"tokens").let { a -> indices(a).map { readTextToken(a.getJSONObject(it)) } },
    arrangement = Arrangement.valueOf(j.optString("arrangement",arrangement.name)),
    align = Align.valueOf(j.optString("align",align.name)),
    verticalAlign = j.optInt("verticalAlign",verticalAlign),
    vertical = j.optBoolean("vertical",vertical),
    serif = j.optBoolean("serif",serif),
    bold = j.optBoolean("bold",bold),
    fontSize = j.optDouble("fontSize",fontSize.toDouble()).toFloat(),
    lineSpacing = j.optDouble("lineSpacing",lineSpacing.toDouble()).toFloat(),
    letterSpacing = j.optDouble("letterSpacing",letterSpacing.toDouble()).toFloat(),
    maxLines = j.optInt("maxLines",maxLines),
    shrink = j.optBoolean("shrink",shrink),
    minFont = j.optDouble("minFont",minFont.toDouble()).toFloat(),
    foreground = j.optString("foreground",foreground),
    background = j.optString("background",background),
    padding = j.optDouble("padding",padding.toDouble()).toFloat(),
    corners = j.optDouble("corners",corners.toDouble()).toFloat(),
    shape = Shape.valueOf(j.optString("shape",shape.name)),
    slotIds = array(j,"slotIds").let { a -> indices(a).map { a.getString(it) } },
    showNames = j.optBoolean("showNames",showNames),
    showColorMarker = j.optBoolean("showColorMarker",showColorMarker),
    paper = j.takeIf { !it.isNull("paper") }?.getString("paper")?.let(PaperStyle::valueOf),
    autoPosition = j.optBoolean("autoPosition",autoPosition),
    cropX = j.optDouble("cropX",cropX.toDouble()).toFloat(),
    cropY = j.optDouble("cropY",cropY.toDouble()).toFloat(),
    imageZoom = j.optDouble("imageZoom",imageZoom.toDouble()).toFloat(),
    tateChuYoko = j.optBoolean("tateChuYoko",tateChuYoko),
    layoutHidden = j.optBoolean("layoutHidden",layoutHidden),
    paddingX = j.takeIf { !it.isNull("paddingX") }?.getDouble("paddingX")?.toFloat(),
    paddingY = j.takeIf { !it.isNull("paddingY") }?.getDouble("paddingY")?.toFloat(),
    dateFormat = DateFormat.valueOf(j.optString("dateFormat",dateFormat.name)),
    weekdayFormat = WeekdayFormat.valueOf(j.optString("weekdayFormat",weekdayFormat.name)),
    styleRole = j.takeIf { !it.isNull("styleRole") }?.getString("styleRole")?.let(TextRole::valueOf),
    keepTogether = j.optBoolean("keepTogether",keepTogether),
    inheritRowStyle = j.optBoolean("inheritRowStyle",inheritRowStyle),
    quickHidden = j.optBoolean("quickHidden",quickHidden),
) }

/**
 * Recursive: each child goes back through writeLayoutNode and each element through
 * writeDesignElement, so the JSON nesting mirrors the layout tree.
 */
private fun writeLayoutNode(v: LayoutNode): JSONObject =
    JSONObject().put("collapseWhenEmpty",v.collapseWhenEmpty).put("wrapItems",v.wrapItems).put("separator",v.separator).put("heightMode",v.heightMode.name).put("minimumHeight",v.minimumHeight).put("fixedHeight",v.fixedHeight).put("textStyleRole",v.textStyleRole.name).put("textFlow",v.textFlow.name)
        .put("textGap",v.textGap).put("textAlign",v.textAlign.name).put("paper",v.paper?.name ?: JSONObject.NULL).put("lighting",v.lighting?.name ?: JSONObject.NULL).put("id",v.id)
        .put("name",v.name).put("kind",v.kind.name).put("children",JSONArray(v.children.map(::writeLayoutNode))).put("elements",JSONArray(v.elements.map(::writeDesignElement)))
        .put("weight",v.weight).put("box",writeRelativeBox(v.box)).put("rows",v.rows).put("columns",v.columns)
        .put("row",v.row).put("column",v.column).put("rowSpan",v.rowSpan).put("colSpan",v.colSpan).put("gap",v.gap)
        .put("padding",v.padding).put("paddingX", v.paddingX ?: JSONObject.NULL)
        .put("paddingY", v.paddingY ?: JSONObject.NULL).put("background",v.background)
        .put("opacity",v.opacity).put("corners",v.corners).put("border",v.border).put("clip",v.clip)
        .put("shared",v.shared)

/**
 * Mirror of writeLayoutNode that recurses into children. The depth of this recursion is bounded by
 * the bracket scan in decode, and each children or elements list is capped at 2048 by indices. An
 * absent paper or lighting reads as null, and absent children or elements give an empty list.
 */
private fun readLayoutNode(j: JSONObject): LayoutNode = LayoutNode().run { copy(
    id = j.optString("id",id),
    name = j.optString("name",name),
    kind = LayoutKind.valueOf(j.optString("kind",kind.name)),
    children = array(j,"children").let { a -> indices(a).map { readLayoutNode(a.getJSONObject(it)) } },
    elements = array(j,"elements").let { a -> indices(a).map { readDesignElement(a.getJSONObject(it)) } },
    weight = j.optDouble("weight",weight.toDouble()).toFloat(),
    box = j.optJSONObject("box")?.let(::readRelativeBox) ?: box,
    rows = j.optInt("rows",rows),
    columns = j.optInt("columns",columns),
    row = j.optInt("row",row),
    column = j.optInt("column",column),
    rowSpan = j.optInt("rowSpan",rowSpan),
    colSpan = j.optInt("colSpan",colSpan),
    gap = j.optDouble("gap",gap.toDouble()).toFloat(),
    padding = j.optDouble("padding",padding.toDouble()).toFloat(),
    background = j.optString("background",background),
    opacity = j.optInt("opacity",opacity),
    corners = j.optDouble("corners",corners.toDouble()).toFloat(),
    border = j.optDouble("border",border.toDouble()).toFloat(),
    clip = j.optBoolean("clip",clip),
    shared = j.optBoolean("shared",shared),
    paper = j.takeIf { !it.isNull("paper") }?.getString("paper")?.let(PaperStyle::valueOf),
    lighting = j.takeIf { !it.isNull("lighting") }?.getString("lighting")?.let(Lighting::valueOf),
    textFlow = TextFlow.valueOf(j.optString("textFlow",textFlow.name)),
    textGap = j.optDouble("textGap",textGap.toDouble()).toFloat(),
    textAlign = Align.valueOf(j.optString("textAlign",textAlign.name)),
    wrapItems = j.optBoolean("wrapItems",wrapItems),
    separator = j.optString("separator",separator),
    heightMode = HeightMode.valueOf(j.optString("heightMode",heightMode.name)),
    minimumHeight = j.optDouble("minimumHeight",minimumHeight.toDouble()).toFloat(),
    fixedHeight = j.optDouble("fixedHeight",fixedHeight.toDouble()).toFloat(),
    paddingX = j.takeIf { !it.isNull("paddingX") }?.getDouble("paddingX")?.toFloat(),
    paddingY = j.takeIf { !it.isNull("paddingY") }?.getDouble("paddingY")?.toFloat(),
    textStyleRole = TextRole.valueOf(j.optString("textStyleRole",textStyleRole.name)),
    collapseWhenEmpty = j.optBoolean("collapseWhenEmpty",collapseWhenEmpty),
) }

/**
 * profile is written as JSON null when unset, and root is written as a nested layout tree.
 */
private fun writeLayoutVariant(v: LayoutVariant) =
    JSONObject().put("id",v.id).put("name",v.name).put("profile",v.profile?.name ?: JSONObject.NULL).put("minWidth",v.minWidth)
        .put("maxWidth",v.maxWidth).put("minHeight",v.minHeight).put("maxHeight",v.maxHeight).put("root",writeLayoutNode(v.root))

/**
 * The base variant gets a fresh LayoutNode root, which is kept only when the stored object has no
 * root object. A stored root is read recursively through readLayoutNode.
 */
private fun readLayoutVariant(j: JSONObject) = LayoutVariant(root = LayoutNode()).run { copy(
    id = j.optString("id",id),
    name = j.optString("name",name),
    profile = j.takeIf { !it.isNull("profile") }?.getString("profile")?.let(FrameProfile::valueOf),
    minWidth = j.optDouble("minWidth",minWidth.toDouble()).toFloat(),
    maxWidth = j.optDouble("maxWidth",maxWidth.toDouble()).toFloat(),
    minHeight = j.optDouble("minHeight",minHeight.toDouble()).toFloat(),
    maxHeight = j.optDouble("maxHeight",maxHeight.toDouble()).toFloat(),
    root = j.optJSONObject("root")?.let(::readLayoutNode) ?: root,
) }

/**
 * The fields map is stored as a JSON object keyed by Field enum names. backgroundColor is written
 * as JSON null when absent.
 */
private fun writeResolvedValue(v: ResolvedValue) =
    JSONObject().put("bloomStage",v.bloomStage).put("backgroundColor",v.backgroundColor ?: JSONObject.NULL).put("fields",JSONObject(v.fields.mapKeys{it.key.name}))
        .put("colors",JSONArray(v.colors)).put("colorNames",JSONArray(v.colorNames)).put("colorReadings",JSONArray(v.colorReadings))
        .put("colorDescriptions",JSONArray(v.colorDescriptions)).put("slotIds",JSONArray(v.slotIds))
        .put("motifId",v.motifId).put("moonPhase",v.moonPhase).put("dayFraction",v.dayFraction).put("night",v.night).put("entryId",v.entryId).put("imageId",v.imageId).put("date",v.date)

/**
 * Field keys are turned back into enums with Field.valueOf, so a single unknown key fails the
 * decode, and an absent fields object gives an empty map. moonPhase and dayFraction are read as
 * doubles with no narrowing, unlike the Float properties read elsewhere.
 */
private fun readResolvedValue(j: JSONObject) = ResolvedValue().run { copy(
    bloomStage = j.optDouble("bloomStage",bloomStage.toDouble()).toFloat(),
    backgroundColor = j.takeIf { !it.isNull("backgroundColor") }?.getLong("backgroundColor"),
    fields = j.optJSONObject("fields")?.let { f -> f.keys().asSequence().associate { Field.valueOf(it) to f.getString(it) } } ?: emptyMap(),
    colors = array(j,"colors").let { a -> indices(a).map { a.getLong(it) } },
    colorNames = array(j,"colorNames").let { a -> indices(a).map { a.getString(it) } },
    colorReadings = array(j,"colorReadings").let { a -> indices(a).map { a.getString(it) } },
    colorDescriptions = array(j,"colorDescriptions").let { a -> indices(a).map { a.getString(it) } },
    slotIds = array(j,"slotIds").let { a -> indices(a).map { a.getString(it) } },
    motifId = j.optString("motifId",motifId),
    moonPhase = j.optDouble("moonPhase",moonPhase),
    dayFraction = j.optDouble("dayFraction",dayFraction),
    night = j.optBoolean("night",night),
    entryId = j.optString("entryId",entryId),
    imageId = j.optString("imageId",imageId),
    date = j.optString("date",date),
) }

/**
 * Nested objects for quickDefaults, quickControls, seasonSettings and textStyles are built inline
 * with their own key names, such as element and source for a QuickDefault. readWindowDesign reads
 * them back under the same names. Map properties become JSON objects: textStyles is keyed by role
 * name, frozen by its string key, and panelRoots by its integer key turned into a string.
 */
private fun writeWindowDesign(v: WindowDesign) =
    JSONObject()
        .put("quickDefaults",JSONArray(v.quickDefaults.map { d -> JSONObject().put("element",d.elementId).put("source",d.sourceId).put("visible",d.visible).put("hidden",d.hidden).put("fields",JSONArray(d.fields.map{it.name})).put("slots",JSONArray(d.slots)).put("date",d.date.name).put("weekday",d.weekday.name) }))
        .put("sourceRoles",JSONObject(v.sourceRoles)).put("primarySlots",JSONArray(v.primarySlots))
        .put("quickControls",JSONArray(v.quickControls.map { c -> JSONObject().put("key",c.key).put("label",c.label).put("targets",JSONArray(c.targets.map { t -> JSONObject().put("elementId",t.elementId).put("sourceId",t.sourceId) })) }))
        .put("templateIndex",v.templateIndex).put("quickPrepared",v.quickPrepared)
        .put("seasonSettings",JSONObject().put("selection",v.seasonSettings.selection.name).put("term",v.seasonSettings.term).put("season",v.seasonSettings.season?.name ?: JSONObject.NULL).put("pace",v.seasonSettings.pace.name).put("seed",v.seasonSettings.seed))
        .put("textStyles",JSONObject().also { o -> v.textStyles.forEach { (r,s) -> o.put(r.name,JSONObject().put("size",s.size).put("serif",s.serif).put("bold",s.bold).put("lineSpacing",s.lineSpacing).put("foreground",s.foreground)) } })
        .put("id",v.id).put("revision",v.revision).put("name",v.name).put("frame",v.frame.name).put("root",writeLayoutNode(v.root))
        .put("sources",JSONArray(v.sources.map(::writeDesignSource))).put("variants",JSONArray(v.variants.map(::writeLayoutVariant)))
        .put("paper",v.paper.name).put("texture",v.texture).put("background",v.background).put("opacity",v.opacity)
        .put("corners",v.corners).put("padding",v.padding).put("paddingX", v.paddingX ?: JSONObject.NULL)
        .put("paddingY", v.paddingY ?: JSONObject.NULL).put("textScale",v.textScale).put("lighting",v.lighting.name).put("region",v.region).put("highContrast",v.highContrast)
        .put("colorPace",v.colorPace.name).put("scenePace",v.scenePace.name).put("textPace",v.textPace.name).put("fixedAt",v.fixedAt ?: JSONObject.NULL)
        .put("frozen",JSONObject().also { o -> v.frozen.forEach { (k,r) -> o.put(k,writeResolvedValue(r)) } })
        .put("compactId",v.compactId).put("groupColumns",v.groupColumns).put("groupRows",v.groupRows).put("groupGap",v.groupGap)
        .put("panelRoots",JSONObject().also { o -> v.panelRoots.forEach { (i,r) -> o.put(i.toString(),writeLayoutNode(r)) } })

/**
 * Defaults come from DesignPresets.create(), so a key missing from the JSON keeps the preset
 * value. A present seasonSettings object instead fills its own missing keys with fixed values
 * (SOLAR_TERM, term -1, DAILY, seed 0). A present textStyles object is read per TextRole, ignoring
 * keys that name no role and taking the preset style for roles it lacks. Missing keys inside a
 * role default to size 14, serif, not bold, line spacing 1.3 and foreground auto. panelRoots keys
 * go back through toInt, so a non-numeric key fails the decode.
 */
private fun readWindowDesign(j: JSONObject) = DesignPresets.create().run { copy(
    id = j.optString("id",id),
    revision = j.optLong("revision",revision),
    name = j.optString("name",name),
    frame = FrameProfile.valueOf(j.optString("frame",frame.name)),
    root = j.optJSONObject("root")?.let(::readLayoutNode) ?: root,
    quickDefaults = array(j,"quickDefaults").let { a -> indices(a).map { i -> val o=a.getJSONObject(i)
        // Unlike the optional keys elsewhere, every QuickDefault key is read with a get method, so
        // one entry missing any key makes the whole decode return null. The positional arguments
        // follow the order in which writeWindowDesign writes these properties.
        QuickDefault(o.getString("element"),o.getString("source"),o.getBoolean("visible"),o.getBoolean("hidden"),array(o,"fields").let { f -> indices(f).map { k -> Field.valueOf(f.getString(k)) }},array(o,"slots").let { s -> indices(s).map { k -> s.getString(k) }},DateFormat.valueOf(o.getString("date")),WeekdayFormat.valueOf(o.getString("weekday"))) } },
    sources = array(j,"sources").let { a -> indices(a).map { readDesignSource(a.getJSONObject(it)) } },
    sourceRoles = j.optJSONObject("sourceRoles")?.let { o -> o.keys().asSequence().associateTo(mutableMapOf()) { k -> k to o.getString(k) } } ?: mutableMapOf(),
    primarySlots = array(j,"primarySlots").let { a -> indices(a).map { a.getString(it) } },
    quickControls = array(j,"quickControls").let { a -> indices(a).map { i -> val o=a.getJSONObject(i)
        // Each control needs key and label, and each target needs both elementId and sourceId. An
        // object missing any of them makes getString throw, and decode then returns null.
        QuickControl(o.getString("key"),o.getString("label"),array(o,"targets").let { t -> indices(t).map { k -> val to=t.getJSONObject(k); QuickTarget(to.getString("elementId"),to.getString("sourceId")) } }) } },
    variants = array(j,"variants").let { a -> indices(a).map { readLayoutVariant(a.getJSONObject(it)) } },
    paper = PaperStyle.valueOf(j.optString("paper",paper.name)),
    texture = j.optBoolean("texture",texture),
    background = j.optString("background",background),
    opacity = j.optInt("opacity",opacity),
    corners = j.optDouble("corners",corners.toDouble()).toFloat(),
    padding = j.optDouble("padding",padding.toDouble()).toFloat(),
    paddingX = j.takeIf { !it.isNull("paddingX") }?.getDouble("paddingX")?.toFloat(),
    paddingY = j.takeIf { !it.isNull("paddingY") }?.getDouble("paddingY")?.toFloat(),
    textScale = j.optInt("textScale",textScale),
    lighting = Lighting.valueOf(j.optString("lighting",lighting.name)),
    region = j.optString("region",region),
    highContrast = j.optBoolean("highContrast",highContrast),
    colorPace = ChangePace.valueOf(j.optString("colorPace",colorPace.name)),
    scenePace = ChangePace.valueOf(j.optString("scenePace",scenePace.name)),
    textPace = ChangePace.valueOf(j.optString("textPace",textPace.name)),
    fixedAt = j.takeIf { !it.isNull("fixedAt") }?.getLong("fixedAt"),
    frozen = j.optJSONObject("frozen")?.let { o -> o.keys().asSequence().associateTo(mutableMapOf()) { k -> k to readResolvedValue(o.getJSONObject(k)) } } ?: mutableMapOf(),
    compactId = j.optString("compactId",compactId),
    groupColumns = j.optInt("groupColumns",groupColumns),
    groupRows = j.optInt("groupRows",groupRows),
    groupGap = j.optDouble("groupGap",groupGap.toDouble()).toFloat(),
    panelRoots = j.optJSONObject("panelRoots")?.let { o -> o.keys().asSequence().associateTo(mutableMapOf()) { it.toInt() to readLayoutNode(o.getJSONObject(it)) } } ?: mutableMapOf(),
    seasonSettings = j.optJSONObject("seasonSettings")?.let { o -> SeasonalSettings(
            ContentSelection.valueOf(o.optString("selection",ContentSelection.SOLAR_TERM.name)),
            o.optInt("term",-1),
            o.takeIf { !it.isNull("season") }?.getString("season")?.let(Season::valueOf),
            ChangePace.valueOf(o.optString("pace",ChangePace.DAILY.name)),
            o.optInt("seed",0)) } ?: seasonSettings,
    textStyles = j.optJSONObject("textStyles")?.let { o -> TextRole.entries.associateWith { role ->
        o.optJSONObject(role.name)?.let { s -> TextStyleSpec(s.optDouble("size",14.0).toFloat(),s.optBoolean("serif",true),s.optBoolean("bold",false),s.optDouble("lineSpacing",1.3).toFloat(),s.optString("foreground","auto")) } ?: textStyles.getValue(role)
    } } ?: textStyles,
    templateIndex = j.optInt("templateIndex",templateIndex),
    quickPrepared = j.optBoolean("quickPrepared",quickPrepared),
) }
}

/*
 * Converts WindowOptions to and from newline-separated key=value lines and normalizes the options
 * on both sides. Decoding starts from a defaults object and overrides only fields whose key is
 * present and parses. Missing, misspelled or malformed entries therefore keep the default instead
 * of failing. Keys are short names that differ from the property names, so encode and decode must
 * be edited together.
 */
package net.evnobex.koyominomado.data

object OptionsCodec {
    fun encode(o: WindowOptions): String {
        // Normalizing first means the stored text holds the normalized values rather than the raw
        // input.
        val options = o.normalized()
        return listOf(
            "mode=${options.mode}",
            "theme=${options.theme}",
            "date=${options.showDate}",
            "large=${options.largeText}",
            "color=${options.colorId}",
            "motif=${options.motifId}",
            "paper=${options.paper}",
            "light=${options.lighting}",
            "region=${options.regionId}",
            "opacity=${options.opacity}",
            "padding=${options.padding}",
            "corners=${options.corners}",
            "scale=${options.textScale}",
            "spacing=${options.lineSpacing}",
            "contrast=${options.highContrast}",
            "count=${options.panoramaCount}",
            "index=${options.panoramaIndex}",
            "group=${options.panoramaGroup}",
            "season=${options.seasonWeight}",
            "colors=${options.colorWeight}",
            "name=${options.name}",
            "color2=${options.color2Id}",
            "color3=${options.color3Id}",
            "paletteSeed=${options.paletteSeed}",
            "colorPace=${options.colorPace}",
            "scenePace=${options.scenePace}",
            "textPace=${options.textPace}",
            "frozen=${options.frozenAt ?: ""}",
            "panoramaSeed=${options.panoramaSeed}",
        ).joinToString("\n")
    }

    /**
     * Null or empty input yields defaults.copy() passed through normalized(), so a missing stored
     * string behaves like a fresh default.
     */
    fun decode(value: String?, defaults: WindowOptions = WindowOptions()): WindowOptions {
        val values = (value ?: "")
            .lineSequence()
            .mapNotNull { line ->
                val index = line.indexOf('=')
                // index < 1 drops lines with no '=' or with an empty key. Only the first '='
                // splits, so "name=a=b" gives key name and value "a=b". Through toMap, a repeated
                // key keeps its last value.
                if (index < 1) null else line.substring(0, index) to line.substring(index + 1)
            }
            .toMap()
        // Enums are matched by exact name, so the text written by encode must be each entry's
        // name; anything else falls back to the default.
        return defaults.copy(
            mode = WindowMode.entries.firstOrNull { it.name == values["mode"] } ?: defaults.mode,
            theme = WindowTheme.entries.firstOrNull { it.name == values["theme"] } ?: defaults.theme,
            showDate = values["date"].readBoolean(defaults.showDate),
            largeText = values["large"].readBoolean(defaults.largeText),
            colorId = values["color"] ?: defaults.colorId,
            motifId = values["motif"] ?: defaults.motifId,
            paper = PaperStyle.entries.firstOrNull { it.name == values["paper"] } ?: defaults.paper,
            lighting = Lighting.entries.firstOrNull { it.name == values["light"] } ?: defaults.lighting,
            regionId = values["region"] ?: defaults.regionId,
            opacity = values["opacity"].readInt(defaults.opacity),
            padding = values["padding"].readInt(defaults.padding),
            corners = values["corners"].readInt(defaults.corners),
            textScale = values["scale"].readInt(defaults.textScale),
            lineSpacing = values["spacing"].readInt(defaults.lineSpacing),
            highContrast = values["contrast"].readBoolean(defaults.highContrast),
            panoramaCount = values["count"].readInt(defaults.panoramaCount),
            panoramaIndex = values["index"].readInt(defaults.panoramaIndex),
            panoramaGroup = values["group"].readInt(defaults.panoramaGroup),
            seasonWeight = values["season"].readInt(defaults.seasonWeight),
            colorWeight = values["colors"].readInt(defaults.colorWeight),
            name = values["name"] ?: defaults.name,
            color2Id = values["color2"] ?: defaults.color2Id,
            color3Id = values["color3"] ?: defaults.color3Id,
            paletteSeed = values["paletteSeed"].readInt(defaults.paletteSeed),
            colorPace = values["colorPace"].toChangePace(defaults.colorPace),
            scenePace = values["scenePace"].toChangePace(defaults.scenePace),
            textPace = values["textPace"].toChangePace(defaults.textPace),
            // An explicit "frozen=" line clears the frozen time when it holds no number.
            frozenAt = when {
                // "frozen=" yields null, "frozen=123" yields 123, and no frozen line keeps
                // defaults.frozenAt.
                values.containsKey("frozen") -> values["frozen"]?.toLongOrNull()
                else -> defaults.frozenAt
            },
            panoramaSeed = values["panoramaSeed"].readInt(defaults.panoramaSeed),
        ).normalized()
    }

    /**
     * Non-numeric or out-of-Int-range text keeps the default, so "12px" or "99999999999" both fall
     * back.
     */
    private fun String?.readInt(default: Int) = this?.toIntOrNull() ?: default

    /**
     * Strict parsing accepts only "true" or "false" exactly, so "True" or "1" keeps the default.
     */
    private fun String?.readBoolean(default: Boolean) = this?.toBooleanStrictOrNull() ?: default

    /**
     * Case-sensitive match on the enum name; unknown or absent names keep the default.
     */
    private fun String?.toChangePace(default: ChangePace) =
        ChangePace.entries.firstOrNull { it.name == this } ?: default
}

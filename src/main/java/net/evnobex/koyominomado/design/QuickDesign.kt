/*
 * Builds and applies quick controls over a window design. install splits compound text into
 * single-field elements and adds missing calendar, motif and color-name rows, then bind groups
 * elements by recipe key and stores the groups as quickControls. items re-resolves those stored
 * controls against the current layout, and the setters rewrite visibility or formats through
 * mapElements, so the root, every variant and every panel root change together. The calendarText
 * and colorNames readers infer the current mode back from which elements are selected. displayRoot
 * separately prunes empty decorative layout nodes for a day or night view.
 */
package net.evnobex.koyominomado.design

import net.evnobex.koyominomado.data.Lighting

object QuickDesign {
    /**
     * Keys with a fixed recipe: items drops a stored control using one of these keys as soon as
     * any of its elements would no longer get that same key from recipeKey.
     */
    internal val ordered = listOf("date", "weekday", "term", "kou", "colors", "motif-name")
    /**
     * Labels for the recipe keys only; any other group is labelled in recipeItems from its element
     * kind or source kind.
     */
    private val labels = mapOf(
        "date" to "日付",
        "weekday" to "曜日",
        "term" to "二十四節気",
        "kou" to "七十二候",
        "motif-name" to "絵の名前",
        "colors" to "色の名前",
    )

    /**
     * Only token-free text bound to the role source of its own kind gets a shared recipe key;
     * everything else gets the unique "element:<id>" key, so it forms a group of one. For example,
     * a DATE element with fields [WEEKDAY] maps to "weekday", and one with [DATE] maps to "date".
     */
    private fun recipeKey(d: WindowDesign, e: DesignElement): String {
        if (e.kind == ElementKind.TEXT && e.tokens.isEmpty()) {
            val source = d.source(e.sourceId) ?: return "element:${e.id}"
            // The role name is the lowercased source kind, so a second DATE source that is not the
            // "date" role keeps its element out of the shared date group.
            if (e.sourceId != d.role(source.kind.name.lowercase())?.id) return "element:${e.id}"
            return when (d.source(e.sourceId)?.kind) {
                SourceKind.DATE -> if (e.fields == listOf(Field.WEEKDAY)) "weekday" else "date"
                SourceKind.TERM -> if (e.fields == listOf(Field.TAGLINE)) "element:${e.id}" else "term"
                SourceKind.KOU -> "kou"
                SourceKind.MOTIF -> "motif-name"
                SourceKind.PALETTE -> {
                    // An element with empty slotIds passes the all() check, so a title over the
                    // whole palette still counts as a color name.
                    if (e.fields.any { it == Field.TITLE || it == Field.READING } &&
                        e.slotIds.all { it in d.primarySlots }
                    ) "colors" else "element:${e.id}"
                }
                SourceKind.BACKGROUND -> "colors"
                else -> "element:${e.id}"
            }
        }
        return "element:${e.id}"
    }

    /**
     * Derives the groups from scratch. allElements can list one id more than once, so duplicates
     * are removed first, and only text and the art kinds listed here are kept.
     */
    private fun recipeItems(d: WindowDesign): List<QuickItem> {
        val groups = d.allElements()
            .distinctBy { it.id }
            .filter {
                it.kind == ElementKind.TEXT ||
                    it.kind in listOf(ElementKind.MOTIF, ElementKind.MOON, ElementKind.IMAGE, ElementKind.SUN)
            }
            .groupBy { recipeKey(d, it) }
        // Groups come back in the order of their first element in allElements, not in the order of
        // the keys in ordered.
        return groups.map { (key, elements) ->
        val e = elements.first()
            val label = labels[key] ?: when (e.kind) {
                // A lone motif gets the generic label. With two or more motifs, each uses its own
                // element name so the items can be told apart.
                ElementKind.MOTIF -> if (d.allElements().distinctBy { it.id }.count { it.kind == ElementKind.MOTIF } == 1) "絵" else e.name
                ElementKind.IMAGE -> "写真"
                ElementKind.MOON -> "月"
                ElementKind.SUN -> "日の長さの図"
                else -> when (d.source(e.sourceId)?.kind) {
                    SourceKind.MOON -> if (e.fields.contains(Field.AGE)) "月齢" else "月の名前"
                    SourceKind.SUN -> when (e.fields.firstOrNull()) {
                        Field.RISE -> "日の出"
                        Field.SET -> "日の入り"
                        Field.REGION -> "地域"
                        else -> "昼の長さ"
                    }
                    SourceKind.SEASON, SourceKind.COLOR_STORY, SourceKind.MIX ->
                        if (e.fields == listOf(Field.TITLE)) "便りの題" else "便りの文章"
                    SourceKind.CUSTOM -> "自分の文字"
                    else -> e.name
                }
            }
        QuickItem(key, label, elements)
        }.sortedBy { item -> d.allElements().indexOfFirst { it.id == item.elements.first().id } }
    }

    /**
     * Unlike recipeItems, this reads the stored quickControls, so it reflects what bind saved
     * rather than what recipeKey would derive now.
     */
    fun items(d: WindowDesign): List<QuickItem> {
        val all = d.allElements().groupBy { it.id }
        // A control is dropped entirely if any target is missing, resolves to differing copies
        // (singleOrNull fails after distinct), changed source, or no longer matches its fixed
        // recipe key; the early return leaves the mapNotNull lambda, not just the inner map.
        return d.quickControls.mapNotNull { control ->
            val elements = control.targets.map { target ->
                val e = all[target.elementId].orEmpty().distinct().singleOrNull() ?: return@mapNotNull null
                if (e.sourceId != target.sourceId) return@mapNotNull null
                if (control.key in ordered && recipeKey(d, e) != control.key) return@mapNotNull null
                e
            }
            if (elements.isEmpty()) return@mapNotNull null
            QuickItem(control.key, control.label, elements)
        }
    }

    /**
     * Returns an empty string when the element belongs to no quick item. Each call recomputes
     * items, so per-element use in mapElements repeats that work.
     */
    fun key(d: WindowDesign, e: DesignElement): String = items(d).firstOrNull { item ->
        item.elements.any { it.id == e.id }
    }?.key.orEmpty()

    /**
     * True when some text or art element is not covered by any quick item. PALETTE and COLOR
     * elements of the palette role count as structure, not content.
     */
    fun hasIndividualContent(d: WindowDesign): Boolean {
        val quick = items(d).flatMap { it.elements }.map { it.id }.toSet()
        val palette = d.role("palette")?.id
        return d.allElements().any { e ->
            val structural = palette?.let { e.sourceId == it && e.kind in listOf(ElementKind.PALETTE, ElementKind.COLOR) } == true
            e.id !in quick && !structural && (e.kind == ElementKind.TEXT || e.kind.isArt)
        }
    }

    /**
     * Applies change to every element of the main root, of each variant root and of each panel
     * root, so a quick setting stays consistent across all layouts.
     */
    internal fun mapElements(d: WindowDesign, change: (DesignElement) -> DesignElement): WindowDesign {
        fun walk(node: LayoutNode): LayoutNode =
            node.copy(elements = node.elements.map(change), children = node.children.map(::walk))
        val panels = d.panelRoots.mapValues { walk(it.value) }
        return d.copy(root = walk(d.root), variants = d.variants.map { it.copy(root = walk(it.root)) }, panelRoots = panels)
    }

    /**
     * Returns d unchanged for an unknown key. Elements outside the item are never touched.
     */
    fun enabled(d: WindowDesign, key: String, on: Boolean): WindowDesign {
        val item = items(d).firstOrNull { it.key == key } ?: return d
        val ids = item.elements.map { it.id }.toSet()
        // When something is already selected, that selection is kept both when switching on and
        // off; only quickHidden flips, so switching back on restores the same choice.
        val retained = item.selectedElements().map { it.id }.toSet()
        val target = when {
            retained.isNotEmpty() -> retained
            // Colors always keep one element marked visible, preferring the background color name,
            // even when switching off; quickHidden still hides it.
            key == "colors" -> {
                val background = item.elements.firstOrNull { d.source(it.sourceId)?.kind == SourceKind.BACKGROUND }
                setOf((background ?: item.elements.first()).id)
            }
            !on -> emptySet()
            // With nothing selected, turning on term or kou shows only the title elements, falling
            // back to the first element when none has a TITLE field.
            key in listOf("term", "kou") -> {
                item.elements.filter { Field.TITLE in it.fields }.map { it.id }.toSet()
                    .ifEmpty { setOf(item.elements.first().id) }
            }
            else -> ids
        }
        return mapElements(d) {
            if (it.id !in ids) it else it.copy(
                visible = it.id in target,
                quickHidden = !on,
            )
        }
    }

    /**
     * key(d, it) is evaluated against the design before the change, so only elements of the "date"
     * item get the new format. weekdayFormat below follows the same pattern.
     */
    fun dateFormat(d: WindowDesign, value: DateFormat): WindowDesign = mapElements(d) {
        if (key(d, it) == "date") it.copy(dateFormat = value) else it
    }

    fun weekdayFormat(d: WindowDesign, value: WeekdayFormat): WindowDesign = mapElements(d) {
        if (key(d, it) == "weekday") it.copy(weekdayFormat = value) else it
    }

    fun calendarText(d: WindowDesign, key: String): CalendarText {
        val selected = items(d).firstOrNull { it.key == key }
            ?.selectedElements().orEmpty()
            .flatMap { it.fields }
            .toSet()
        // Matching is by exact field set: visible elements with fields {TITLE} and {READING} give
        // READING, while {TITLE, BODY} or nothing selected give CUSTOM.
        return when (selected) {
            setOf(Field.TITLE) -> CalendarText.NAME
            setOf(Field.TITLE, Field.READING) -> CalendarText.READING
            setOf(Field.TITLE, Field.DESCRIPTION) -> CalendarText.DESCRIPTION
            else -> CalendarText.CUSTOM
        }
    }

    /**
     * Picks elements whose fields all lie in the requested set; elements without fields never
     * qualify.
     */
    internal fun calendarReceivers(item: QuickItem, fields: Set<Field>): List<DesignElement> =
        item.elements.filter { it.fields.isNotEmpty() && fields.containsAll(it.fields) }

    /**
     * Only term and kou support this. The union of the receivers' fields must equal value.fields
     * exactly, so DESCRIPTION is unavailable when no element carries that field.
     */
    fun calendarTextAvailable(d: WindowDesign, key: String, value: CalendarText): Boolean =
        key in listOf("term", "kou") && value != CalendarText.CUSTOM &&
            items(d).firstOrNull { it.key == key }
                ?.let { calendarReceivers(it, value.fields).flatMap { e -> e.fields }.toSet() == value.fields } == true

    // Elements of the item outside the chosen set are turned off, not removed.
    fun calendarText(d: WindowDesign, key: String, value: CalendarText, show: Boolean = true): WindowDesign {
        // Unavailable combinations leave the design unchanged, which makes the first() lookup
        // below safe to rely on a matching item.
        if (!calendarTextAvailable(d, key, value)) return d
        val item = items(d).first { it.key == key }
        val ids = item.elements.map { it.id }.toSet()
        val target = calendarReceivers(item, value.fields).map { it.id }.toSet()
        return mapElements(d) {
            if (it.id !in ids) it
            else it.copy(visible = it.id in target, quickHidden = !show)
        }
    }

    /**
     * Collects palette slot ids of the selected color elements. An element without slotIds stands
     * for every slot of its source.
     */
    fun selectedColors(d: WindowDesign, includeHidden: Boolean = false): Set<String> {
        val selected = items(d).firstOrNull { it.key == "colors" }?.selectedElements(includeHidden).orEmpty()
            .filter { d.source(it.sourceId)?.kind == SourceKind.PALETTE }
        return selected.flatMap {
            it.slotIds.ifEmpty { d.source(it.sourceId)?.slots.orEmpty().map { s -> s.id } }
        }.toSet()
    }

    /**
     * With primary slots {a, b}, selecting the names of a and b gives ALL, adding the background
     * name makes it SELECTED, and selecting only the background name gives BACKGROUND.
     */
    fun colorNames(d: WindowDesign, includeHidden: Boolean = false): ColorNames {
        fun weightedComplete(): Boolean {
            val primary = d.primaryColors().map { it.id }.toSet()
            return primary.isNotEmpty() && selectedColors(d, includeHidden).containsAll(primary)
        }
        val selected = items(d).firstOrNull { it.key == "colors" }?.selectedElements(includeHidden).orEmpty()
            .ifEmpty { return ColorNames.NONE }
        return when {
            selected.all { d.source(it.sourceId)?.kind == SourceKind.BACKGROUND } -> ColorNames.BACKGROUND
            weightedComplete() -> {
                if (selected.any { d.source(it.sourceId)?.kind == SourceKind.BACKGROUND }) ColorNames.SELECTED else ColorNames.ALL
            }
            else -> ColorNames.SELECTED
        }
    }

    /**
     * The default selection includes hidden elements, so reapplying a mode after hiding keeps the
     * earlier slot choice.
     */
    fun colorNames(d: WindowDesign, mode: ColorNames, selected: Set<String> = selectedColors(d, true), show: Boolean = true): WindowDesign {
        if (mode == ColorNames.NONE) return enabled(d, "colors", false)
        return mapElements(d) { e ->
            if (key(d, e) != "colors") e else {
                val palette = d.source(e.sourceId)?.kind == SourceKind.PALETTE
                val value = when (mode) {
                    ColorNames.ALL -> palette
                    ColorNames.BACKGROUND -> !palette
                    // SELECTED shows only palette elements that name a slot in the set. Elements
                    // without slotIds stay hidden here even though selectedColors counts them as
                    // all slots.
                    ColorNames.SELECTED -> palette && e.slotIds.any { it in selected }
                    ColorNames.NONE -> false
                }
                e.copy(visible = value, quickHidden = !show)
            }
        }
    }

    /**
     * Returns a pruned copy of the tree for display. Elements stay in their nodes; only whole
     * nodes are removed. When night is null, whenVisible is ignored.
     */
    fun displayRoot(root: LayoutNode, night: Boolean? = null, visible: (DesignElement) -> Boolean): LayoutNode {
        fun prune(requestedNight: Boolean?, node: LayoutNode, inheritedNight: Boolean): LayoutNode? {
            val resolvedNight = when (node.lighting) {
                Lighting.DAY -> false
                Lighting.NIGHT -> true
                // AUTO follows the requested mode if one is given, otherwise the parent's resolved
                // mode; DAY and NIGHT fix it for this subtree.
                Lighting.AUTO -> requestedNight ?: inheritedNight
                else -> inheritedNight
            }
            val children = node.children.mapNotNull { prune(requestedNight, it, resolvedNight) }
            // With night requested, a DAY-only element counts only under a day-resolved node and a
            // NIGHT-only one only under a night-resolved node.
            val showsAny = node.elements.any {
                visible(it) && !(requestedNight != null && it.whenVisible != Visibility.ALWAYS &&
                    !(it.whenVisible == Visibility.NIGHT && resolvedNight) &&
                    !(it.whenVisible == Visibility.DAY && !resolvedNight))
            }
            val decorative = node.background in listOf("none", "inherit") && node.border == 0f &&
                node.heightMode != HeightMode.FIXED && node.minimumHeight == 0f
            // Nodes with a fill, a border or a fixed or minimum height survive even when empty, so
            // the layout keeps their visible space. A surviving node left without children becomes
            // a REGION.
            if (node.collapseWhenEmpty && decorative && children.isEmpty() && !showsAny) return null
            return node.copy(
                kind = if (node.kind == LayoutKind.REGION || children.isNotEmpty()) node.kind else LayoutKind.REGION,
                children = children,
            )
        }
        // If the root itself is pruned, a childless, element-free REGION copy keeps the caller's
        // root non-null.
        return prune(night, root, night ?: false) ?: root.copy(
            kind = LayoutKind.REGION,
            children = emptyList(),
            elements = emptyList(),
        )
    }

    fun create(index: Int): WindowDesign = DesignExamples.create(index)

    /**
     * Runs once per design: the quickPrepared flag set on the first line makes later calls return
     * the input unchanged. The flags below are read before normalization and before any elements
     * are added.
     */
    internal fun install(original: WindowDesign, index: Int = original.templateIndex): WindowDesign {
        if (original.quickPrepared) return original
        var d = original.copy(quickPrepared = true, templateIndex = index)
        val hasText = d.allElements().any { it.kind == ElementKind.TEXT }
        val hasMotif = d.allElements().any { it.kind == ElementKind.MOTIF }
        val hasTerm = hasMotif || d.allElements().any {
            it.kind == ElementKind.TEXT && (
                d.source(it.sourceId)?.kind in listOf(SourceKind.TERM, SourceKind.KOU) ||
                    it.tokens.any { t -> d.source(t.sourceId)?.kind in listOf(SourceKind.TERM, SourceKind.KOU) }
                )
        }
        val hasColors = d.background in listOf("auto", "scene") || d.background.startsWith("palette:") ||
            d.allElements().any { it.foreground.startsWith("palette:") || d.source(it.sourceId)?.kind == SourceKind.PALETTE }

        // Splits compound text so each quick element shows one field or one color slot. Split
        // pieces keep the original id first and derive ids for the rest.
        fun normalize(node: LayoutNode): LayoutNode {
            var separator = node.separator
            var flow = node.textFlow
            val elements = mutableListOf<DesignElement>()
            node.elements.forEach { e ->
                val tokens = e.tokens.filter { it.sourceId.isNotBlank() }
                when {
                    // Token text drawn only from DATE and TERM becomes one element per token in a
                    // row. The first blank-source literal, trimmed and cut to 8 characters,
                    // becomes the node separator. If several elements qualify, the last one sets
                    // flow and separator.
                    tokens.isNotEmpty() && tokens.all {
                        d.source(it.sourceId)?.kind in listOf(SourceKind.DATE, SourceKind.TERM)
                    } -> {
                        flow = TextFlow.ROW
                        separator = e.tokens.firstOrNull { it.sourceId.isBlank() }?.literal?.trim().orEmpty().take(8)
                        tokens.forEachIndexed { i, t ->
                            val id = if (i == 0) e.id else "${e.id}-$i"
                            val kind = d.source(t.sourceId)?.kind
                            elements += e.copy(
                                id = id, sourceId = t.sourceId,
                                name = if (kind == SourceKind.DATE) "日付" else "二十四節気",
                                fields = listOf(t.field), tokens = emptyList(),
                                keepTogether = true,
                            )
                        }
                    }
                    // A multi-field date, term or kou element, such as [DATE, WEEKDAY], becomes
                    // one element per field; the weekday piece is renamed so it can stand alone.
                    e.kind == ElementKind.TEXT && e.tokens.isEmpty() && e.fields.size > 1 &&
                        d.source(e.sourceId)?.kind in listOf(SourceKind.DATE, SourceKind.TERM, SourceKind.KOU) -> {
                        e.fields.forEachIndexed { i, field ->
                            elements += e.copy(
                                id = if (i == 0) e.id else "${e.id}-$i",
                                name = if (field == Field.WEEKDAY) "曜日" else e.name + if (i > 0) "・${field.label}" else "",
                                fields = listOf(field),
                            )
                        }
                    }
                    // A palette title naming zero or several slots becomes one element per slot.
                    // With no slotIds, that means every slot of the source.
                    e.kind == ElementKind.TEXT && e.tokens.isEmpty() && e.fields == listOf(Field.TITLE) &&
                        d.source(e.sourceId)?.kind == SourceKind.PALETTE && e.slotIds.size != 1 -> {
                        val slots = d.source(e.sourceId)?.slots.orEmpty()
                            .filter { e.slotIds.isEmpty() || it.id in e.slotIds }
                        // forEachIndexed returns Unit, so takeIf passes only when no slot matched,
                        // and then the original element is kept instead of vanishing.
                        slots.forEachIndexed { i, slot ->
                            elements += e.copy(
                                id = if (i == 0) e.id else "${e.id}-color-$i",
                                slotIds = listOf(slot.id),
                                name = "色${i + 1}の名前",
                            )
                        }.takeIf { slots.isEmpty() }?.let { elements += e }
                    }
                    else -> elements += e
                }
            }
            val children = node.children.map(::normalize)
            val textOnly = elements.isNotEmpty() && elements.all { it.kind == ElementKind.TEXT }
            // Neutral text-only groups may collapse when nothing in them is shown.
            val groupUnit = textOnly &&
                node.background in listOf("none", "inherit") && node.border == 0f &&
                node.heightMode != HeightMode.FIXED && node.minimumHeight == 0f
            // A non-negative template index makes text-only nodes size to their content and wrap
            // their items. collapseWhenEmpty is recomputed from the neutral-group test on every
            // node.
            val heightMode = if (index >= 0 && textOnly) HeightMode.CONTENT else node.heightMode
            return node.copy(children = children, elements = elements, textFlow = flow, separator = separator, heightMode = heightMode, wrapItems = if (index < 0 || !textOnly) node.wrapItems else true, collapseWhenEmpty = groupUnit)
        }

        // Stores the derived groups as controls, then sets the initial colors state and captures
        // the result as defaults. It must run after every row is added so new elements are
        // included.
        fun bind() {
            var r = d.copy(quickControls = recipeItems(d).map { item ->
                QuickControl(item.key, item.label, item.elements.map { QuickTarget(it.id, it.sourceId) })
            })
            items(r).firstOrNull { it.key == "colors" }?.let { colors ->
                r = if (colors.enabled) enabled(r, "colors", true) else {
                    val hasBackground = colors.elements.any { r.source(it.sourceId)?.kind == SourceKind.BACKGROUND }
                    if (hasBackground) {
                        colorNames(r, ColorNames.BACKGROUND, show = false)
                    } else {
                        colorNames(r, ColorNames.SELECTED, r.primarySlots.take(1).toSet(), false)
                    }
                }
            }
            d = QuickDefaults.capture(r)
        }

        // Normalization covers variants and panel roots too. The row additions below edit only the
        // main root.
        d = d.copy(
            root = normalize(d.root),
            variants = d.variants.map { it.copy(root = normalize(it.root)) },
            panelRoots = d.panelRoots.mapValues { normalize(it.value) },
        )
        // Designs without any text get controls for their existing elements but no added rows.
        if (!hasText) {
            bind()
            return d
        }

        // Reuses the role source for the kind or creates and registers a "quick-<key>" source,
        // updating d as a side effect.
        fun source(kind: SourceKind): DesignSource {
            val key = when (kind) {
                SourceKind.BACKGROUND -> "background"
                else -> kind.name.lowercase()
            }
            d.role(key)?.let { return it }
            val item = DesignSource("quick-$key", kind, followTheme = kind in listOf(SourceKind.MOTIF, SourceKind.PALETTE))
            d = d.copy(
                sources = d.sources + item,
                sourceRoles = d.sourceRoles + (key to item.id),
            )
            return item
        }

        // Searches only leaves of the main root and returns the first leaf holding the element.
        fun rowFor(id: String): LayoutNode? = d.root.leaves().firstOrNull { row ->
            row.elements.any { it.id == id }
        }

        // Inserts after the child whose id is after, or at the end of the last column holding
        // text. If no column exists, the root is wrapped in a new collapsible column together with
        // the row.
        fun addRow(row: LayoutNode, after: String? = null) {
            val parent = d.root.walk().firstOrNull { it.kind == LayoutKind.COLUMN &&
                it.children.any { c -> c.id == after } }
                ?: d.root.walk().lastOrNull { it.kind == LayoutKind.COLUMN &&
                it.children.any { c -> c.elements.any { e -> e.kind == ElementKind.TEXT } } }
            d = if (parent != null) d.copy(root = d.root.edit(parent.id) { node ->
                val items = node.children.toMutableList()
                val i = items.indexOfFirst { it.id == after }
                items.add(if (i >= 0) i + 1 else items.size, row)
                node.copy(children = items)
            }) else d.copy(root = LayoutNode(name = "絵と表示項目", kind = LayoutKind.COLUMN,
                children = listOf(d.root, row), gap = 4f, padding = 0f, collapseWhenEmpty = true))
        }

        // New elements start with quickHidden set. Descriptions and bodies use body style and may
        // break; other fields are captions kept together.
        fun text(src: DesignSource, field: Field, name: String) = DesignElement(
            kind = ElementKind.TEXT, sourceId = src.id, name = name, fields = listOf(field),
            fontSize = 12f,
            styleRole = if (field in listOf(Field.DESCRIPTION, Field.BODY)) TextRole.BODY else TextRole.CAPTION,
            keepTogether = field !in listOf(Field.DESCRIPTION, Field.BODY),
            quickHidden = true,
            autoPosition = true,
        )

        // Added rows collapse when nothing in them is shown and size to their content.
        fun row(name: String, items: List<DesignElement>, mode: TextFlow = TextFlow.ROW) = LayoutNode(
            name = name, textFlow = mode, textGap = 4f,
            padding = 0f, wrapItems = true, heightMode = HeightMode.CONTENT,
            elements = items, collapseWhenEmpty = true,
        )

        val date = source(SourceKind.DATE)
        // The date row is added first because the weekday step below requires a "date" item to
        // exist.
        if (recipeItems(d).none { it.key == "date" }) addRow(row("日付と曜日", listOf(text(date, Field.DATE, "日付"))))
        if (recipeItems(d).none { it.key == "weekday" }) {
            val afterItem = recipeItems(d).first { it.key == "date" }.elements.first()
            val afterRow = rowFor(afterItem.id)
            val weekday = text(date, Field.WEEKDAY, "曜日").copy(
                dateFormat = afterItem.dateFormat, weekdayFormat = afterItem.weekdayFormat,
            )
            // The weekday element goes directly after the date element in the same row, with the
            // date's formats copied so both read alike.
            if (afterRow != null) d = d.copy(root = d.root.edit(afterRow.id) { r ->
                r.copy(elements = r.elements.toMutableList().also {
                    it.add(it.indexOfFirst { item -> item.id == afterItem.id } + 1, weekday)
                })
            }) else addRow(row("曜日", listOf(weekday)))
        }
        // Term and kou are added only when the design already has a motif or text drawing on term
        // or kou sources.
        for ((kind, title) in buildList {
            if (hasTerm) {
                add(SourceKind.TERM to "term")
                add(SourceKind.KOU to "kou")
            }
        }) {
            val src = source(kind)
            if (recipeItems(d).none { it.key == title }) {
                // A missing term title is prepended to the kou row and a missing kou title
                // appended to the term row, so term reads first.
                val anchor = recipeItems(d).firstOrNull { it.key == if (title == "term") "kou" else "term" }
                    ?.elements?.firstOrNull()
                val anchorRow = anchor?.let { rowFor(it.id) }
                val titleElement = text(src, Field.TITLE, kind.label)
                if (anchorRow != null) d = d.copy(root = d.root.edit(anchorRow.id) { r ->
                    r.copy(elements = if (title == "term") listOf(titleElement) + r.elements else r.elements + titleElement)
                })
                else addRow(row("節気と候", listOf(titleElement)))
            }
            // Each missing secondary field gets its own hidden column row next to the item's first
            // row. Its quickHidden mirrors whether the item is currently enabled.
            for (field in listOf(Field.READING, Field.DESCRIPTION, Field.BODY, Field.PERIOD)) {
                val availableQuick = recipeItems(d).first { it.key == title }
                if (availableQuick.elements.any { field in it.fields }) continue
                val enabled = availableQuick.enabled
                val name = kind.label + when (field) {
                    Field.READING -> "の読み"
                    Field.DESCRIPTION -> "の説明"
                    else -> "の${field.label}"
                }
                val element = text(src, field, name).copy(visible = false, quickHidden = !enabled)
                val anchored = rowFor(availableQuick.elements.first().id)
                addRow(row(
                    name,
                    listOf(element), TextFlow.COLUMN,
                ), anchored?.id)
            }
        }
        val motif = d.role("motif")
        // A motif name is added only when a motif element and a motif role exist and no motif-name
        // item yet.
        if (hasMotif && motif != null && recipeItems(d).none { it.key == "motif-name" }) {
            addRow(row("絵の名前", listOf(text(motif, Field.TITLE, "絵の名前"))))
        }
        val palette = d.role("palette")
        if (palette != null && hasColors) {
            val colors = recipeItems(d).firstOrNull { it.key == "colors" }
            val bound = colors?.elements.orEmpty()
            // Primary slots not yet named by any colors element bound to the palette role each get
            // a title element numbered by their slot position.
            val missing = d.primaryColors().filterNot { slot ->
                bound.any { it.sourceId == palette.id && slot.id in it.slotIds }
            }
            if (missing.isNotEmpty()) addRow(row("色の名前", missing.map { slot ->
                text(palette, Field.TITLE, "色${palette.slots.indexOf(slot) + 1}の名前")
                    .copy(slotIds = listOf(slot.id))
            }))
            // A background color name is added whenever the colors item has no background element,
            // creating the background source if needed.
            if (bound.none { d.source(it.sourceId)?.kind == SourceKind.BACKGROUND }) {
                addRow(row("背景の色名", listOf(text(source(SourceKind.BACKGROUND), Field.TITLE, "背景の色名"))))
            }
        }
        bind()
        return d
    }

    /**
     * Returns the design as given; no preparation happens here.
     */
    fun prepare(original: WindowDesign): WindowDesign =
        original

    /**
     * Delegates to TemplateTransfer and keeps only the design of its proposal.
     */
    fun replace(old: WindowDesign, next: WindowDesign): WindowDesign =
        TemplateTransfer.propose(old, next).design
}

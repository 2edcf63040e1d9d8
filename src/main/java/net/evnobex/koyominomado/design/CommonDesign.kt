/*
 * Derives new WindowDesign values from old ones for the design editor and never mutates its
 * inputs: every function returns a copied design, source, node or element. Seasonal settings pass
 * from the design's seasonSettings into motif and palette sources through effectiveSource, and
 * theme re-runs editSource on the sources that still track them. selection and resetIndividual
 * feed into that same path. Layout edits rebuild a node's element list and pass it through
 * DesignMutations.reflow. palette must run before color-name elements are added, because it
 * ensures the palette source and the three primary slot ids those elements index into.
 */
package net.evnobex.koyominomado.design

object CommonDesign {
    fun effectiveSource(
        d: WindowDesign,
        source: DesignSource,
    ): DesignSource {
        // Only motif and palette sources that follow the theme take the design's seasonal fields;
        // any other source comes back as the same object.
        if (!source.followTheme || source.kind !in setOf(SourceKind.MOTIF, SourceKind.PALETTE)) return source
        return source.copy(
            selection = d.seasonSettings.selection,
            termTarget = d.seasonSettings.term,
            seasonTarget = d.seasonSettings.season,
            seed = d.seasonSettings.seed,
            pace = d.seasonSettings.pace,
        )
    }

    fun theme(
        d: WindowDesign,
        value: SeasonalSettings,
    ): WindowDesign = if (value == d.seasonSettings) {
        // Equal settings return the very same instance, and no editSource call runs.
        d
    } else {
        // The new settings go on first, so each qualifying source is passed through editSource
        // with an identity edit against the already updated design.
        val base = d.copy(seasonSettings = value)
        // Only sources that follow the theme and still have automatic content are touched.
        d.sources.filter {
            // A palette qualifies only when at least one slot is not fixed; a motif only while its
            // choice is still "auto".
            it.followTheme && (
                (it.kind == SourceKind.MOTIF && it.choice == "auto") ||
                    (it.kind == SourceKind.PALETTE && it.slots.isNotEmpty() && it.slots.any { slot -> !slot.isFixed })
                )
        }
            .fold(base) { design, source ->
                design.editSource(source.id) { it }
            }
    }

    fun selection(
        d: WindowDesign,
        mode: ContentSelection,
        values: Map<String, ResolvedValue>,
    ): WindowDesign {
        // The same mode returns d at once, with no theme pass.
        if (mode == d.seasonSettings.selection) return d
        val manualBase =
            if (mode == ContentSelection.MANUAL) {
                listOfNotNull(d.role("motif"), d.role("palette")).fold(d) { base, source ->
                    val resolved = values[source.id] ?: return@fold base
                    base.editSource(source.id) {
                        // effectiveSource reads d, so the source is overlaid with the settings
                        // from before the mode change; followTheme is then forced on.
                        SourceSelections.select(effectiveSource(d, it), mode, resolved).copy(followTheme = true)
                    }
                }
            } else {
                d
            }
        // The MANUAL edits land first, then theme applies the new mode to every source that still
        // qualifies.
        return theme(manualBase, d.seasonSettings.copy(selection = mode))
    }

    fun resetIndividual(
        d: WindowDesign,
        role: String? = null,
    ): WindowDesign {
        // null means both motif and palette; a role the design lacks is dropped by mapNotNull.
        val roles = if (role == null) listOf("motif", "palette") else listOf(role)
        return roles.mapNotNull { d.role(it) }.fold(d) { acc, source ->
            val reset =
                source.copy(
                    choice = "auto",
                    selection = d.seasonSettings.selection,
                    slots = source.slots.map {
                        // Only primary slots are cleared to "auto"; other slots keep their color.
                        if (it.id in d.primarySlots) {
                            it.copy(colorId = "auto", hex = "", name = "")
                        } else {
                            it
                        }
                    },
                    followTheme = true,
                )
            val edited = acc.editSource(source.id) { reset }
            // followTheme is set again after editSource, so the flag holds whatever that edit
            // returned.
            edited.copy(sources = edited.sources.map { if (it.id == source.id) it.copy(followTheme = true) else it })
        }
    }

    fun reorderText(
        node: LayoutNode,
        from: String,
        to: String,
    ): LayoutNode {
        val texts = node.elements.filter { it.kind == ElementKind.TEXT }.toMutableList()
        val fromIndex = texts.indexOfFirst { it.id == from }
        val toIndex = texts.indexOfFirst { it.id == to }
        // Unknown ids, or a move onto itself, return the node without a reflow.
        if (fromIndex < 0 || toIndex < 0 || fromIndex == toIndex) return node
        val item = texts.removeAt(fromIndex)
        // The indices count text elements only. Example: with texts A, B, C, moving A onto C
        // removes A to give B, C, then inserts at 2 to give B, C, A.
        texts.add(toIndex, item)
        var next = 0
        return DesignMutations.reflow(
            node.copy(
                elements =
                    node.elements.map { if (it.kind == ElementKind.TEXT) texts[next++] else it },
            ),
        )
    }

    fun style(
        d: WindowDesign,
        e: DesignElement,
        node: LayoutNode? = null,
    ): DesignElement {
        val role =
            if (e.inheritRowStyle) {
                (node ?: d.root.leaves().firstOrNull { leaf -> leaf.elements.any { it.id == e.id } })?.textStyleRole
            } else {
                e.styleRole
            }
        // With no role, or a role missing from textStyles, the element is returned untouched.
        val spec = role?.let { d.textStyles[it] } ?: return e
        return e.copy(
            fontSize = spec.size,
            lineSpacing = spec.lineSpacing,
            serif = spec.serif,
            bold = spec.bold,
            foreground = spec.foreground,
        )
    }

    fun palette(d: WindowDesign): Pair<WindowDesign, DesignSource> {
        val existing = d.role("palette")
        // A new source is created only when the design has no palette role.
        val base = existing ?: DesignSource(kind = SourceKind.PALETTE, followTheme = true)
        val slots = base.slots.toMutableList()
        // Pads to at least three slots, each new slot's role being its index; a single slot gets
        // roles 1 and 2 added, and longer lists are kept whole.
        while (slots.size < 3) slots.add(PaletteSlot(role = slots.size))
        val source =
            base.copy(
                slots = slots,
            )
        val sources =
            if (existing == null) {
                d.sources + source
            } else {
                // Matched by id, so an existing palette is replaced in place.
                d.sources.map { if (it.id == source.id) source else it }
            }
        return d.copy(
            sources = sources,
            sourceRoles = d.sourceRoles + ("palette" to source.id),
            primarySlots =
                if (d.primarySlots.size == 3) {
                    d.primarySlots
                } else {
                    slots.take(3).map { it.id }
                },
        ) to source
    }

    fun addColorNames(
        d: WindowDesign,
        nodeId: String,
        indices: List<Int>,
    ): Pair<WindowDesign, String> {
        // primarySlots now has three entries, so each index must lie in 0..2 and indices must not
        // be empty, or the lookup or first() throws.
        val (seeded, palette) = palette(d)
        val additions =
            indices.map { index ->
                DesignElement(
                    kind = ElementKind.TEXT,
                    sourceId = palette.id,
                    fields = listOf(Field.TITLE),
                    slotIds = listOf(seeded.primarySlots[index]),
                    name = "色${index + 1}の名前",
                    fontSize = 12f,
                    inheritRowStyle = true,
                )
            }
        return seeded.copy(
            root =
                seeded.root.edit(nodeId) {
                    DesignMutations.reflow(it.copy(elements = it.elements + additions))
                },
        ) to additions.first().id
    }

    fun moveText(
        d: WindowDesign,
        id: String,
        target: String,
    ): WindowDesign {
        // Only elements in leaves are found; a missing id, or a missing or non-region target,
        // returns d unchanged.
        val moving = d.root.leaves().flatMap { it.elements }.firstOrNull { it.id == id } ?: return d
        val targetNode = d.root.find(target) ?: return d
        if (targetNode.kind != LayoutKind.REGION) return d
        val next =
            d.root.removeElement(id).edit(target) {
                DesignMutations.reflow(it.copy(elements = it.elements + moving))
            }
        return d.copy(root = next)
    }

    fun splitFields(
        node: LayoutNode,
        value: DesignElement,
    ): LayoutNode =
        if (value.fields.size < 2 || value.tokens.isNotEmpty()) {
            // With fewer than two fields, or any tokens, the element is only replaced in place.
            DesignMutations.reflow(node.copy(elements = node.elements.map { if (it.id == value.id) value else it }))
        } else {
            // Example: an element with fields TITLE and one other becomes two elements, each named
            // by its field's label.
            DesignMutations.reflow(
                node.copy(
                    elements =
                        node.elements.flatMap { item ->
                            if (item.id != value.id) {
                                listOf(item)
                            } else {
                                // One element per field; the first keeps the original id.
                                value.fields.mapIndexed { index, field ->
                                    value.copy(
                                        id = if (index == 0) value.id else designId(),
                                        name = field.label,
                                        fields = listOf(field),
                                    )
                                }
                            }
                        },
                ),
            )
        }

    /**
     * revision is reset to 0 on the copy, so it is saved as a new window.
     */
    fun clone(d: WindowDesign) = d.copy(id = designId(), revision = 0L)

    /**
     * The copy's name is built from the first 36 characters of the title, not from the old name.
     */
    fun copyForEditing(d: WindowDesign) =
        clone(d).copy(
            name = "${d.title.take(36)}のコピー",
        )

    /**
     * The design's first source of the given kind, or a new one when there is none; a new source
     * is not yet in the design.
     */
    fun defaultSource(
        d: WindowDesign,
        kind: ElementKind,
        source: SourceKind,
    ): DesignSource = d.sources.firstOrNull { it.kind == source } ?: DesignSource(kind = source)

    /**
     * A new element reading sourceId; a text follows its row's style.
     */
    fun create(
        kind: ElementKind,
        sourceId: String,
    ): DesignElement = DesignElement(kind = kind, sourceId = sourceId, inheritRowStyle = kind == ElementKind.TEXT)
}

package net.evnobex.koyominomado.design

/**
 * Structural edits on regions and their elements; every function returns new values and never
 * mutates its input.
 */
object DesignMutations {
    /**
     * Puts the region's text back into the flow, so its texts are laid out in list order by the
     * renderer instead of each keeping its own box. Other elements keep their boxes.
     */
    fun reflow(node: LayoutNode): LayoutNode = node.copy(
        elements = node.elements.map { if (it.kind == ElementKind.TEXT) it.copy(autoPosition = true) else it },
    )

    /**
     * Adds an element of the given kind to the end of the region nodeId, reading from the first
     * source of the given kind; a new source is added when there is none. Returns the design and
     * the new element's id.
     */
    fun add(
        d: WindowDesign,
        nodeId: String,
        kind: ElementKind,
        source: SourceKind,
    ): Pair<WindowDesign, String> {
        // The element reads from whatever source this returns. The id check below appends the
        // source only when the design lacks it, so an existing one is never duplicated.
        val target = CommonDesign.defaultSource(d, kind, source)
        val element = CommonDesign.create(kind, target.id)
        // The whole region is reflowed after the append, so the new element and the older texts
        // all take list order.
        return d.copy(
            sources = if (d.source(target.id) == null) d.sources + target else d.sources,
            root = d.root.edit(nodeId) { reflow(it.copy(elements = it.elements + element)) },
        ) to element.id
    }

    /**
     * Adds a heading text showing the title of the element's content, placed just before the
     * element in the region nodeId. Returns the design and the heading's id.
     */
    fun addCaption(
        d: WindowDesign,
        nodeId: String,
        element: DesignElement,
    ): Pair<WindowDesign, String> {
        // The heading reads the element's own source, so it shows that content's title and changes
        // with it.
        val caption = DesignElement(
            kind = ElementKind.TEXT,
            sourceId = element.sourceId,
            name = "${element.name}の見出し",
            fields = listOf(Field.TITLE),
            styleRole = TextRole.HEADING,
        )
        return d.copy(
            root = d.root.edit(nodeId) { node ->
                // An element missing from the region puts the heading at the end.
                val index = node.elements.indexOfFirst { it.id == element.id }.let { if (it < 0) node.elements.size else it }
                // Inserting at the element's index pushes the element one place down, leaving the
                // heading directly before it.
                reflow(node.copy(elements = node.elements.toMutableList().apply { add(index, caption) }))
            },
        ) to caption.id
    }

    /**
     * Gives the element its own copy of the source it reads, so later edits to that content no
     * longer change the other elements sharing it. Without a source the design is returned
     * unchanged.
     */
    fun independentElement(
        d: WindowDesign,
        element: DesignElement,
    ): WindowDesign {
        val source = d.source(element.sourceId) ?: return d
        // The copy gets a fresh id, so the original source stays for the other elements that read
        // it.
        val copy = source.copy(id = designId())
        // Every layout holding the element (root, variants, panels) is pointed at the copy.
        return d.copy(sources = d.sources + copy).editElement(element.id) { it.copy(sourceId = copy.id) }
    }
}

/*
 * Immutable description of one widget window: its layout tree, content sources, size variants,
 * per-panel trees for grid arrangements, and window-wide styling. The edit methods return copies.
 * editSource also clears frozen values for the edited source and every source linked to it.
 * editElement applies one change to the element in root, every variant and every panel tree.
 * layout picks the tree to draw: a panel-specific tree first, then the first matching size
 * variant, then root. validate walks every tree and source and returns deduplicated user-facing
 * error messages; an empty list means no check failed.
 */
package net.evnobex.koyominomado.design

import net.evnobex.koyominomado.data.ChangePace
import net.evnobex.koyominomado.data.Lighting
import net.evnobex.koyominomado.data.PaperStyle
import java.util.UUID

data class WindowDesign(
    val id: String = designId(),
    val revision: Long = 0L,
    val name: String = "",
    val frame: FrameProfile = FrameProfile.SQUARE,
    val root: LayoutNode,
    val sources: List<DesignSource>,
    val variants: List<LayoutVariant> = emptyList(),
    val paper: PaperStyle = PaperStyle.WASHI,
    val texture: Boolean = true,
    val background: String = "auto",
    val opacity: Int = 100,
    val corners: Float = 24f,
    val padding: Float = 0f,
    val textScale: Int = 100,
    val lighting: Lighting = Lighting.AUTO,
    val region: String = "tokyo",
    val highContrast: Boolean = false,
    val colorPace: ChangePace = ChangePace.DAILY,
    val scenePace: ChangePace = ChangePace.ORIGINAL,
    val textPace: ChangePace = ChangePace.DAILY,
    /** 固定した対象日時。null は固定なし。 */
    val fixedAt: Long? = null,
    /** 内容ごとに固定された解決済みの値。 */
    val frozen: Map<String, ResolvedValue> = emptyMap(),
    val compactId: String = "",
    /** 横に並べる枚数。 */
    val groupColumns: Int = 1,
    /** 縦に並べる枚数。 */
    val groupRows: Int = 1,
    /** 並べた窓同士の間隔 (0〜100)。 */
    val groupGap: Float = 0f,
    /** 並べた各位置で使う配置。 */
    val panelRoots: Map<Int, LayoutNode> = emptyMap(),
    val seasonSettings: SeasonalSettings = SeasonalSettings(),
    val textStyles: Map<TextRole, TextStyleSpec> = mapOf(
        TextRole.HEADING to TextStyleSpec(20f),
        TextRole.BODY to TextStyleSpec(14f),
        TextRole.CAPTION to TextStyleSpec(12f),
    ),
    val paddingX: Float? = null,
    val paddingY: Float? = null,
    val templateIndex: Int = -1,
    val quickPrepared: Boolean = false,
    val sourceRoles: Map<String, String> = emptyMap(),
    val primarySlots: List<String> = emptyList(),
    val quickControls: List<QuickControl> = emptyList(),
    val quickDefaults: List<QuickDefault> = emptyList(),
) {
    // Each axis uses its own padding when set and falls back to padding otherwise.
    val horizontalPadding: Float get() = paddingX ?: padding
    val verticalPadding: Float get() = paddingY ?: padding
    // Example: 2 columns × 3 rows give 6 panels. validate requires panelRoots keys in 0 until this
    // count.
    val panelCount: Int get() = groupColumns * groupRows
    val title: String get() = name.ifBlank { "${frame.sizeLabel}の窓" }
    // Only the frame profile and the grid shape are compared; content and styling are ignored.
    fun hasSameFrameLayout(other: WindowDesign): Boolean = frame == other.frame &&
        groupColumns == other.groupColumns && groupRows == other.groupRows
    fun source(id: String): DesignSource? = sources.firstOrNull { it.id == id }
    // Returns null when the role is not mapped or the mapped id matches no source.
    fun role(name: String): DesignSource? = sourceRoles[name]?.let(::source)
    // Slots come back in primarySlots order. Ids with no matching slot are dropped, and the list
    // is empty when no palette role resolves.
    fun primaryColors(): List<PaletteSlot> = primarySlots.mapNotNull { slotId ->
        role("palette")?.slots?.firstOrNull { it.id == slotId }
    }

    // Root's nodes are indexed by id. While the panel tree is rebuilt, any node whose id also
    // exists in root, with either copy marked shared, is replaced by root's node and root's
    // subtree. Edits to shared parts of root therefore show in every panel. A panel with no entry
    // gets root itself.
    fun panelRoot(panel: Int): LayoutNode {
        val shared = root.walk().associateBy { it.id }
        fun refresh(node: LayoutNode): LayoutNode {
            val sharedNode = shared[node.id]
            if (sharedNode != null && (sharedNode.shared || node.shared)) return sharedNode
            return node.copy(children = node.children.map(::refresh))
        }
        return panelRoots[panel]?.let(::refresh) ?: root
    }

    fun layout(width: Float, height: Float, panel: Int = 0): LayoutNode {
        // A panel-specific tree wins over size variants, whatever the width and height.
        if (panel in panelRoots) return panelRoot(panel)
        // Variant bounds are half-open: a 300-wide window does not match minWidth 200 to maxWidth 300
        // but falls to the next variant. The first match in list order wins, and root
        // is used when none match.
        return variants.firstOrNull { variant ->
            (variant.profile == null || variant.profile == frame) &&
                width >= variant.minWidth && width < variant.maxWidth &&
                height >= variant.minHeight && height < variant.maxHeight
        }?.root ?: root
    }

    // affected starts with id and repeatedly adds sources whose linkedId is already in the set
    // until a pass adds nothing. Example: B links to A and C links to B, so editing A gives {A, B,
    // C}. Only the source with id is passed to update.
    fun editSource(id: String, update: (DesignSource) -> DesignSource): WindowDesign {
        val affected = buildSet {
            add(id)
            while (true) {
                val more = sources
                    .filter { it.linkedId in this && it.id !in this }
                    .map { it.id }
                if (more.isEmpty()) break
                addAll(more)
            }
        }
        val next = sources.map { source ->
            if (source.id != id) return@map source
            val updated = update(source)
            // テーマ追従中に選び方を変えたら、テーマ追従を外す
            val overrideColor = source.followTheme && updated.followTheme &&
                (source.selection != updated.selection ||
                    source.termTarget != updated.termTarget ||
                    source.seasonTarget != updated.seasonTarget ||
                    source.pace != updated.pace || source.seed != updated.seed)
            if (overrideColor) updated.copy(followTheme = false) else updated
        }
        // Frozen values keyed by any affected id are removed, so the edited source and everything
        // linked to it resolve again.
        return copy(sources = next, frozen = frozen - affected)
    }

    // The same update is passed to the element edit of root, each variant and each panel tree, so
    // it may run more than once and should give the same result each time.
    fun editElement(id: String, update: (DesignElement) -> DesignElement): WindowDesign = copy(
        root = root.editElement(id) { element ->
            val updated = update(element)
            // An element tied to a style role or to the row style stays tied unless update changes
            // size, serif, bold, color or line spacing. Example: a HEADING element moved from 20
            // to 24 loses styleRole and inheritRowStyle, while a change to anything else keeps
            // both.
            if (!element.inheritRowStyle && element.styleRole == null) return@editElement updated
            if (element.fontSize != updated.fontSize || element.serif != updated.serif ||
                element.bold != updated.bold || element.foreground != updated.foreground ||
                element.lineSpacing != updated.lineSpacing) {
                updated.copy(styleRole = null, inheritRowStyle = false)
            } else updated
        },
        variants = variants.map { variant ->
            variant.copy(root = variant.root.editElement(id) { element ->
                val updated = update(element)
                if (!element.inheritRowStyle && element.styleRole == null) return@editElement updated
                if (element.fontSize != updated.fontSize || element.serif != updated.serif ||
                    element.bold != updated.bold || element.foreground != updated.foreground ||
                    element.lineSpacing != updated.lineSpacing) {
                    updated.copy(styleRole = null, inheritRowStyle = false)
                } else updated
            })
        },
        panelRoots = panelRoots.mapValues { (_, root) ->
        root.editElement(id) { element ->
            val updated = update(element)
            if (!element.inheritRowStyle && element.styleRole == null) return@editElement updated
            if (element.fontSize != updated.fontSize || element.serif != updated.serif ||
                element.bold != updated.bold || element.foreground != updated.foreground ||
                element.lineSpacing != updated.lineSpacing) {
                updated.copy(styleRole = null, inheritRowStyle = false)
            } else updated
        }
    },
    )

    // Elements are gathered from the leaves of every tree, so the same element id can appear once
    // per tree.
    fun allElements(): List<DesignElement> =
        (listOf(root) + variants.map { it.root } + panelRoots.values)
            .flatMap { it.leaves() }.flatMap { it.elements }

    // Every check runs, even after an earlier failure. Several checks add the same message, and
    // duplicates are removed at the end.
    fun validate(): List<String> {
        val errors = mutableListOf<String>()
        if (id.isBlank() || name.length > 80 || !corners.safe(0f, 100f) ||
            !horizontalPadding.safe(0f, 100f) || !verticalPadding.safe(0f, 100f) ||
            !groupGap.safe(0f, 100f) ||
            opacity !in 0..100 || textScale !in 50..300 || !validateColor(background, allowInherit = false)
        ) errors += "窓全体の設定を確認してください"
        if (sources.size > 256 || variants.size > 24) errors += "内容や配置の数を確認してください"
        if (panelRoots.keys.any { it !in 0 until panelCount }) errors += "内容や配置の数を確認してください"
        // A fixed date outside the accepted range adds the target-date message.
        fixedAt?.let { if (it !in (-2208988800L..4133980799L)) errors += "対象日時を1900〜2100年にしてください" }
        // Each upper bound must exceed its lower bound by at least 0.1, which keeps the half-open
        // ranges used by layout non-empty.
        if (variants.any { !it.minWidth.safe(0f, 10_000f) || !it.maxWidth.safe(it.minWidth + 0.1f, 10_000f) ||
                !it.minHeight.safe(0f, 10_000f) || !it.maxHeight.safe(it.minHeight + 0.1f, 10_000f) }) {
            errors += "サイズ別配置の上限は下限より大きくしてください"
        }
        if (groupColumns !in 1..4 || groupRows !in 1..4) errors += "並べる枚数は縦横それぞれ1〜4枚です"
        if (sources.map { it.id }.distinct().size != sources.size) errors += "内容の参照が重複しています"
        if (seasonSettings.term !in -1..23 || textStyles.values.any { style ->
                !style.size.safe(12f, 96f) || !style.lineSpacing.safe(1f, 3f) || !validateColor(style.foreground, allowInherit = true)
            }) errors += "共通の設定を確認してください"
        val sourceIds = sources.map { it.id }.toSet()
        (listOf(root) + variants.map { it.root } + panelRoots.values).forEach { tree ->
            val nodes = mutableSetOf<String>()
            val elementIds = mutableSetOf<String>()
            fun validateNode(node: LayoutNode, depth: Int) {
                // A node deeper than 12 levels, or one whose id was already seen, is reported and
                // its children are not visited.
                if (depth > 12 || !nodes.add(node.id)) {
                    errors += "領域の構造を確認してください"
                    return
                }
                if (!node.minimumHeight.safe(0f, 1_000f) || !node.fixedHeight.safe(0f, 1_000f) ||
                    node.separator.length > 8) {
                    errors += "領域の高さ・区切りを確認してください"
                }
                if (!node.weight.isFinite() || node.weight <= 0f || !node.box.finite()) {
                    errors += "領域の大きさを確認してください"
                }
                if (!node.horizontalPadding.safe(0f, 100f) || !node.verticalPadding.safe(0f, 100f) ||
                    !node.gap.safe(0f, 100f) || !node.textGap.safe(0f, 48f) || !node.corners.safe(0f, 100f) || !node.border.safe(0f, 100f) ||
                    node.opacity !in 0..100 || !validateColor(node.background, allowInherit = true)
                ) {
                    errors += "領域の見た目を確認してください"
                }
                if (node.kind != LayoutKind.REGION && node.children.isEmpty()) errors += "分割した領域が空です"
                // Each child's span must lie inside the grid, and every covered cell is recorded.
                // Example: one child at row 0 with rowSpan 2 and another at row 1 in the same
                // column both cover (1, column), which adds the overlap message.
                if (node.kind == LayoutKind.GRID) {
                    if (node.rows !in 1..8 || node.columns !in 1..8) errors += "格子は縦横1〜8です"
                    val seen = mutableSetOf<Pair<Int, Int>>()
                    node.children.forEach { child ->
                        if (child.row < 0 || child.column < 0 || child.rowSpan < 1 || child.colSpan < 1 ||
                            child.row + child.rowSpan > node.rows || child.column + child.colSpan > node.columns) {
                            errors += "格子の範囲を確認してください"
                        }
                        for (row in child.row until child.row + child.rowSpan) {
                            for (column in child.column until child.column + child.colSpan) {
                                if (!seen.add(row to column)) errors += "格子が重なっています"
                            }
                        }
                    }
                }
                node.elements.forEach { element ->
                    if (!elementIds.add(element.id) || !element.box.finite() || !element.rotation.isFinite()) errors += "要素の配置を確認してください"
                    if (!element.cropX.safe(0f, 1f) || !element.cropY.safe(0f, 1f) ||
                        !element.imageZoom.safe(1f, 4f)) errors += "画像の切り取り位置を確認してください"
                    if (!element.fontSize.safe(12f, 96f) || !element.minFont.safe(12f, 96f) ||
                        !element.lineSpacing.safe(1f, 3f) || !element.letterSpacing.safe(0f, 1f) ||
                        !element.horizontalPadding.safe(0f, 100f) || !element.verticalPadding.safe(0f, 100f) ||
                        !element.corners.safe(0f, 100f) || element.opacity !in 0..100 ||
                        element.maxLines !in 0..100 || element.tokens.size > 256 ||
                        !validateColor(element.foreground, allowInherit = true) ||
                        !validateColor(element.background, allowInherit = true)
                    ) errors += "文字や絵の見た目を確認してください"
                    if (element.sourceId.isNotEmpty() && element.sourceId !in sourceIds) errors += "表示する内容が見つかりません"
                    // For these element kinds the referenced source must exist and be of an
                    // allowed kind. An empty or unknown sourceId yields a null kind and fails.
                    // Other kinds accept any source.
                    val allowed = when (element.kind) {
                        ElementKind.MOON -> setOf(SourceKind.MOON)
                        ElementKind.PALETTE, ElementKind.COLOR -> setOf(SourceKind.PALETTE)
                        ElementKind.MOTIF -> setOf(SourceKind.MOTIF, SourceKind.BLOOM)
                        ElementKind.IMAGE -> setOf(SourceKind.IMAGE)
                        ElementKind.SUN -> setOf(SourceKind.SUN)
                        else -> emptySet()
                    }
                    if (allowed.isNotEmpty() && source(element.sourceId)?.kind !in allowed) {
                        errors += "絵と参照する内容の種類を合わせてください"
                    }
                    if (element.tokens.any { it.sourceId.isNotEmpty() && it.sourceId !in sourceIds }) {
                        errors += "差し込み項目が見つかりません"
                    }
                }
                node.children.forEach { validateNode(it, depth + 1) }
            }
            validateNode(tree, 0)
            // The limits of 128 elements and 256 nodes apply to each tree separately.
            if (elementIds.size > 128 || nodes.size > 256) errors += "要素が多すぎます。窓を分けてください"
        }
        // Source text and literal token text are summed, with each element id counted once even
        // when it appears in several trees.
        if (sources.sumOf { it.text.length } + allElements().distinctBy { it.id }.sumOf { element ->
                element.tokens.sumOf { it.literal.length }
            } > 32_000) {
            errors += "文章を32,000文字以内にしてください"
        }
        sources.forEach { source ->
            if (source.slots.size > 24 || source.slots.map { it.id }.distinct().size != source.slots.size ||
                source.slots.any { it.role !in -1..2 || (it.hex.isNotEmpty() && !it.hex.matches(Regex("[0-9a-fA-F]{6}"))) }
            ) errors += "色の設定を確認してください"
            if (source.termTarget !in -1..23) errors += "おまかせの節気を確認してください"
            // paletteCount may be anything from 0 up to the number of slots.
            if (source.paletteCount < 0 || source.paletteCount > source.slots.size) errors += "表示する色数を確認してください"
            if (source.at?.let { it !in (-2208988800L..4133980799L) } == true) errors += "対象日時を1900〜2100年にしてください"
            if (!source.moonAge.isFinite() || source.moonAge !in -1f..29.531f || source.weights.size != 2 ||
                source.weights.any { it !in 0..10 }) errors += "内容の変わり方を確認してください"
            // The linkedId chain is followed from each source. A repeated id adds the cycle
            // message and stops the walk, and a link to an unknown source adds the not-found
            // message and ends the walk with an empty id.
            val chain = mutableSetOf(source.id)
            var linked = source.linkedId
            while (linked.isNotEmpty()) {
                if (!chain.add(linked)) {
                    errors += "内容の参照が循環しています"
                    break
                }
                linked = this@WindowDesign.source(linked)?.linkedId ?: run {
                    errors += "参照元が見つかりません"
                    ""
                }
            }
        }
        // 背景の内容が参照する領域が、見えている配置の中に残っているか確かめる
        val backgroundSources = sources.filter {
            it.kind == SourceKind.BACKGROUND && it.backgroundTarget.isNotBlank()
        }
        if (backgroundSources.isNotEmpty()) {
            // Panel trees are resolved through panelRoot so that shared nodes match what is drawn.
            // distinct drops trees that are equal as data.
            val statePanels = panelRoots.keys.map { panelRoot(it) }
            val allPanels = (listOf(root) + variants.map { it.root } + statePanels).distinct()
            allPanels.forEach { node ->
                val visibleElements = node.walk().flatMap { it.elements }
                    .filter { it.visible && !it.quickHidden && !it.layoutHidden && it.opacity > 0 }
                val visibleIds = visibleElements.flatMap { listOf(it.sourceId) + it.tokens.map { t -> t.sourceId } }.toMutableSet()
                // 参照先の内容もたどる
                while (true) {
                    val dependencies = sources.filter { it.id in visibleIds && it.linkedId.isNotBlank() && it.linkedId !in visibleIds }.map { it.linkedId }
                    // Each pass adds only ids not yet present, so the loop ends once the link
                    // chains are exhausted.
                    if (dependencies.isEmpty()) break
                    visibleIds += dependencies
                }
                // A background source is reported only when it is used in this tree and its target
                // node is absent from that same tree.
                val missing = backgroundSources.filter { background ->
                    background.id in visibleIds && node.find(background.backgroundTarget) == null
                }
                missing.forEach { background ->
                    errors += "「${background.label}」が参照する背景の領域がありません。背景の参照先を選び直してください。"
                }
            }
        }
        return errors.distinct()
    }

    // NaN and infinities fail. Both bounds are inclusive.
    private fun Float.safe(min: Float, max: Float): Boolean = isFinite() && this in min..max

    // Accepted forms are the keywords auto, none and scene, inherit where allowed, # followed by 6
    // or 8 hex digits, or any value starting with "palette:", whose remainder is not checked.
    private fun validateColor(value: String, allowInherit: Boolean): Boolean = value in
        listOf("auto", "none", "scene") || (allowInherit && value == "inherit") ||
        value.matches(Regex("#[0-9a-fA-F]{6}([0-9a-fA-F]{2})?")) || value.startsWith("palette:")
}

/**
 * Random UUID string, used as the default design id.
 */
fun designId(): String = UUID.randomUUID().toString()

/*
 * Builds a new window design from a template recipe and carries over as much of an old design as
 * it can: identity, region, pacing, sources, palette slots, visibility choices and frozen values.
 * propose first maps old source IDs to the recipe's role sources (roleMap) and old primary slots
 * to new ones by position (slotMap). Every later step uses these two maps and reassigns result, so
 * each step sees the edits before it. Labels of anything that could not be carried over become
 * warnings. select does no transfer.
 */
package net.evnobex.koyominomado.design

/**
 * 採用テンプレートの構造で、既存の設計の部品・表示条件・配色をできる限り引き継いだ設計を作る。
 */
object TemplateTransfer {
    fun propose(old: WindowDesign, recipe: WindowDesign): TemplateProposal {
        val warnings = mutableListOf<String>()
        // The old name is kept only if it is non-blank and differs from both the catalog entry's
        // name and the family's name for old.templateIndex; a name equal to either default falls
        // back to the recipe's name.
        var result = recipe.copy(
            id = old.id,
            revision = old.revision,
            name = old.name.takeIf { it.isNotBlank() && it != DesignExamples.catalog.getOrNull(old.templateIndex)?.name && it != TemplateFamilies.family(old.templateIndex)?.name } ?: recipe.name,
            region = old.region,
            seasonSettings = old.seasonSettings,
            colorPace = old.colorPace,
            scenePace = old.scenePace,
            textPace = old.textPace,
            fixedAt = old.fixedAt
        )
        // Clones an old source under a fresh ID and remembers the result, returning "" when old
        // has no such source. The map entry is written before recursing into linkedId, so a chain
        // that loops back returns the stored ID instead of recursing forever.
        fun dependency(map: MutableMap<String, String>, source: String): String {
            map[source]?.let { return it }
            val original = old.source(source) ?: return ""
            val created = designId()
            map[source] = created
            val ancestor = original.linkedId?.takeIf(String::isNotBlank)?.let { dependency(map, it) }.orEmpty()
            result = result.copy(sources = result.sources + original.copy(id = created, linkedId = ancestor))
            return created
        }
        val roleMap = old.sourceRoles.mapNotNull { (role, oldSource) ->
            val oldDefinition = old.source(oldSource)
            val recipeDefinition = result.role(role)
            // Kinds must match, except for role "story", where SEASON, COLOR_STORY and MIX are
            // interchangeable. For example, an old SEASON story maps onto a recipe MIX story.
            val compatible = oldDefinition != null && recipeDefinition != null &&
                (oldDefinition.kind == recipeDefinition.kind ||
                    role == "story" && oldDefinition.kind in setOf(SourceKind.SEASON, SourceKind.COLOR_STORY, SourceKind.MIX) &&
                    recipeDefinition.kind in setOf(SourceKind.SEASON, SourceKind.COLOR_STORY, SourceKind.MIX))
            // BACKGROUND sources are never mapped, so the recipe's own background stays as it is.
            if (compatible && oldDefinition!!.kind != SourceKind.BACKGROUND) oldSource to recipeDefinition!!.id else null
        }.toMap().toMutableMap()
        // zip stops at the shorter list: with 5 old slots and 3 new ones, old slots 4 and 5 stay
        // unmapped.
        val slotMap = old.primarySlots.zip(result.primarySlots).toMap()
        // 割り当てた由来がつないでいる由来も、新しいIDで複製して付け替え先を用意する。
        roleMap.keys.toList().forEach { sourceId ->
            old.source(sourceId)?.linkedId?.takeIf(String::isNotBlank)?.let { dependency(roleMap, it) }
        }
        // The !! holds because roleMap keys come from sources found in old, and dependency stores
        // an entry only after it finds the source.
        val previousSources = roleMap.entries.associate { (oldId, newId) -> newId to old.source(oldId)!! }
        result = result.copy(sources = result.sources.map { source ->
            val previous = previousSources[source.id] ?: return@map source
            // Palettes keep the recipe's slot layout and take the old settings. Other kinds copy
            // the whole old source under the new ID. An unmapped linkedId becomes "".
            when (source.kind) {
                SourceKind.PALETTE -> source.copy(
                    // 新しい配色の枠組みに、旧設計の色の選択と色枠を引き継ぐ。
                    choice = previous.choice,
                    candidates = previous.candidates,
                    seed = previous.seed,
                    pace = previous.pace,
                    at = previous.at,
                    linkedId = roleMap[previous.linkedId].orEmpty(),
                    slots = source.slots.map { definition ->
                        val existing = slotMap.entries.firstOrNull { it.value == definition.id }?.key
                            ?.let { key -> previous.slots.firstOrNull { it.id == key } }
                        // An old slot that maps to this position is reused, but it takes the
                        // recipe slot's id and role.
                        existing?.copy(
                            id = definition.id,
                            role = definition.role
                        ) ?: definition
                    },
                    selectionKey = previous.selectionKey,
                    selection = previous.selection,
                    seasonTarget = previous.seasonTarget,
                    termTarget = previous.termTarget,
                    followTheme = previous.followTheme
                )

                else -> previous.copy(
                    id = source.id,
                    linkedId = roleMap[previous.linkedId].orEmpty()
                )
            }
        })
        val oldItems = QuickDesign.items(old)
        val newItems = QuickDesign.items(result)
        val lostCalendarFields = mutableListOf<String>()
        // Items missing from the new design are skipped here and reported later if they were
        // enabled.
        oldItems.filter { it.key in listOf("date", "weekday", "term", "kou", "motif-name") }.forEach { before ->
            val current = newItems.firstOrNull { it.key == before.key } ?: return@forEach
            // For term and kou, new elements stay visible only if they can receive fields selected
            // before. Fields that no receiver takes are listed, for example "label（A・B）", and only
            // when the old item was enabled.
            if (before.key == "term" || before.key == "kou") {
                val selected = before.selectedElements()
                val fields = selected.flatMap { it.fields }.toSet()
                val receivers = QuickDesign.calendarReceivers(current, fields)
                val receiverIds = receivers.map { it.id }.toSet()
                val currentIds = current.elements.map { it.id }.toSet()
                val absent = fields - receivers.flatMap { it.fields }.toSet()
                if (before.enabled && absent.isNotEmpty()) lostCalendarFields += "${before.label}（${absent.joinToString("・") { it.label }}）"
                result = QuickDesign.mapElements(result) {
                    // quickHidden mirrors whether the old item was enabled.
                    if (it.id in currentIds) it.copy(visible = it.id in receiverIds, quickHidden = !before.enabled)
                    else it
                }
            } else {
                result = QuickDesign.enabled(result, before.key, before.enabled)
            }
        }
        // The format is taken from the first element of the old item only.
        oldItems.firstOrNull { it.key == "date" }?.elements?.firstOrNull()?.let {
            result = QuickDesign.dateFormat(result, it.dateFormat)
        }
        oldItems.firstOrNull { it.key == "weekday" }?.elements?.firstOrNull()?.let {
            result = QuickDesign.weekdayFormat(result, it.weekdayFormat)
        }
        if (oldItems.any { it.key == "colors" } && newItems.any { it.key == "colors" }) {
            // 旧設計の色名の付け方を引き継ぎ、なし（NONE）なら背景名にする。
            val mode = QuickDesign.colorNames(old, true).takeIf { it != ColorNames.NONE } ?: ColorNames.BACKGROUND
            result = QuickDesign.colorNames(
                result,
                mode,
                QuickDesign.selectedColors(old, true).mapNotNull { slotMap[it] }.toSet(),
                oldItems.first { it.key == "colors" }.enabled
            )
        }
        // Only items with a single element whose source maps back through roleMap are considered.
        // If no old item matches, or more than one does, the recipe's default is left in place.
        newItems.filter { it.key.startsWith("element:") }.forEach { current ->
            val selected = current.elements.singleOrNull() ?: return@forEach
            val oldSourceId = roleMap.entries.firstOrNull { it.value == selected.sourceId }?.key ?: return@forEach
            val matches = oldItems.filter { it.key.startsWith("element:") && it.elements.size == 1 }
                .filter { item ->
                    val oldElement = item.elements.single()
                    val oldStory = old.role("story")?.id == oldElement.sourceId && oldElement.tokens.isEmpty() && selected.tokens.isEmpty()
                    // Non-text elements match on source and kind alone. Text also needs the same
                    // fields and tokens, or, for a token-free story source, agreement on whether
                    // only TITLE is shown.
                    oldElement.sourceId == oldSourceId && oldElement.kind == selected.kind &&
                        (oldElement.kind != ElementKind.TEXT || oldElement.fields == selected.fields &&
                            oldElement.tokens == selected.tokens || oldStory && (oldElement.fields == listOf(Field.TITLE)) == (selected.fields == listOf(Field.TITLE)))
                }
            val match = matches.singleOrNull() ?: return@forEach
            result = QuickDesign.enabled(result, current.key, match.enabled)
            if (old.role("story")?.id == oldSourceId && selected.kind == ElementKind.TEXT) {
                // 物語の文章部品は、元の項目で選んだ表示フィールドを引き継ぐ。
                result = result.editElement(selected.id) { it.copy(fields = match.elements.single().fields) }
            }
        }
        // 固定済みの値は、新しい由来IDと色枠IDへ付け替えて引き継ぐ。
        val frozen = mutableMapOf<String, ResolvedValue>()
        old.frozen.forEach { (sourceId, value) ->
            val newSource = roleMap[sourceId] ?: return@forEach
            // The parallel lists are filtered by the same indices. With slotIds [a, b, c] and only
            // a and c mapped, indices is [0, 2]. Missing readings and descriptions become "".
            val indices = value.slotIds.indices.filter { slotMap.containsKey(value.slotIds[it]) }
            frozen[newSource] = if (value.slotIds.isEmpty()) value else value.copy(
                slotIds = indices.map { slotMap.getValue(value.slotIds[it]) },
                colors = indices.map { value.colors[it] },
                colorNames = indices.map { value.colorNames[it] },
                colorReadings = indices.map { value.colorReadings.getOrElse(it) { "" } },
                colorDescriptions = indices.map { value.colorDescriptions.getOrElse(it) { "" } }
            )
        }
        // Frozen values are replaced entirely, so values for unmapped sources are dropped.
        result = result.copy(frozen = frozen)
        val oldVisible = old.allElements().filter { it.visible && !it.quickHidden }
        warnings += lostCalendarFields
        // A source counts as used if a visible element shows it directly or through one of its
        // tokens.
        fun used(sourceId: String) = oldVisible.any { it.sourceId == sourceId || it.tokens.any { token -> token.sourceId == sourceId } }
        old.sources.filter { it.kind != SourceKind.BACKGROUND && it.id !in roleMap && used(it.id) }
            .forEach { warnings += it.label }
        oldItems.filter {
            it.enabled && it.key in setOf("date", "weekday", "term", "kou", "colors", "motif-name") &&
                newItems.none { current -> current.key == it.key }
        }.forEach { warnings += it.label }
        // Warns about fixed palette slots that fell outside the positional mapping.
        if ((old.role("palette")?.slots ?: emptyList()).any { it.id !in slotMap && it.isFixed }) warnings += "追加した色"
        if (old.panelRoots.isNotEmpty() || old.variants.isNotEmpty()) {
            warnings += "パネル別・寸法別の配置と個別設定"
        }
        // Custom tokens are reported only when the template itself changes.
        if (oldVisible.any { it.tokens.isNotEmpty() } && old.templateIndex != recipe.templateIndex) {
            warnings += "差し込み文章の独自のつなぎ方"
        }
        if (QuickDesign.hasIndividualContent(old)) warnings += "詳細で追加・個別編集した内容と配置"
        // distinct removes repeated labels and keeps the first occurrence.
        return TemplateProposal(result, warnings.distinct())
    }

    /** 以前の設計があれば、そのIDと版を引き継いでレシピを採用する。なければレシピを複製する。 */
    fun select(recipe: WindowDesign, previous: WindowDesign?): TemplateProposal {
        // Nothing is carried over except id and revision, and there are never any warnings.
        return TemplateProposal(
            if (previous == null) CommonDesign.clone(recipe)
            else recipe.copy(
                id = previous.id,
                revision = previous.revision
            ),
            emptyList()
        )
    }

}

/*
 * Stores window designs, widget placements, drafts, staged pins and host sizes in one private
 * SharedPreferences file, with keys grouped by prefix such as "design.", "widget.<id>.", "draft.",
 * "pin." and "host.". Most mutating operations take a process-wide lock, gather every key they
 * touch into one change map through private prepare helpers, and write that map in a single commit
 * that is rolled back if it fails. Saves carry a revision counter for optimistic conflict checks.
 * Placement checks only count bindings whose widget id the installedWidgets lambda still reports.
 * Legacy per-widget names and templates are migrated on construction.
 */
package net.evnobex.koyominomado.design

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import net.evnobex.koyominomado.widget.WindowProviders
import org.json.JSONArray
import org.json.JSONObject

/**
 * The installedWidgets lambda supplies the widget ids the host still has; it defaults to
 * WindowProviders.ids and can be replaced, so liveBindings and completeConfiguration can run
 * without the real provider.
 */
class WindowRepository(
    context: Context,
    private val installedWidgets: () -> Set<Int> = {
        WindowProviders.ids(context.applicationContext).toSet()
    }
) {
    private val resources = context.applicationContext.resources
    private val prefs = context.applicationContext.getSharedPreferences("window_designs", Context.MODE_PRIVATE)

    // Name migration commits before template migration starts, and each reads its own fresh
    // snapshot of the preferences.
    init {
        migrateWindowNames()
        migratePersonalTemplates()
    }

    // Returns whatever DesignCodec.decode gives for the stored string, or for null when the key is
    // absent.
    fun get(id: String) = DesignCodec.decode(prefs.getString("design.$id", null))

    // Entries that do not decode are skipped, and designs with equal titles are ordered by id.
    fun savedWindows(): List<WindowDesign> = prefs.all
        .filterKeys { it.startsWith("design.") }
        .mapNotNull { DesignCodec.decode(it.value as? String) }
        .sortedWith(compareBy<WindowDesign> { it.title }.thenBy { it.id })

    // A binding exists only while "widget.<id>.design" is set; the panel defaults to 0 and the
    // name is taken from the bound design, or is empty if that design is gone.
    fun binding(widgetId: Int): WindowBinding? {
        val designId = prefs.getString("widget.$widgetId.design", null) ?: return null
        return WindowBinding(
            widgetId = widgetId,
            designId = designId,
            panel = prefs.getInt("widget.$widgetId.panel", 0),
            name = get(designId)?.name.orEmpty()
        )
    }

    fun forWidget(widgetId: Int) = binding(widgetId)?.let { get(it.designId) }

    // Parses the widget id out of each design key, for example "widget.42.design" gives 42; keys
    // whose middle is not an integer are dropped. Stale widgets the host no longer has are
    // included.
    private fun recordedBindings(): List<WindowBinding> {
        return prefs.all.keys
            .filter { it.startsWith("widget.") && it.endsWith(".design") }
            .mapNotNull { key -> key.removePrefix("widget.").removeSuffix(".design").toIntOrNull()?.let(::binding) }
    }

    // Keeps only bindings for widgets the host still reports, so leftover keys of removed widgets
    // never block edits or placements.
    private fun liveBindings(): List<WindowBinding> {
        val installed = installedWidgets()
        return recordedBindings().filter { installed.contains(it.widgetId) }
    }

    // Throws WindowSaveConflictException when expectedRevision is given and differs from the
    // stored revision, and IllegalStateException with the given message if the commit fails.
    fun save(value: WindowDesign, expectedRevision: Long? = null, draftKey: String? = null): WindowDesign {
        synchronized(lock) {
            val changes = mutableMapOf<String, Any?>()
            val saved = prepareSave(value, expectedRevision, draftKey, changes)
            commitChanges(changes, "保存できませんでした。変更は編集中の画面に残っています。")
            return saved
        }
    }

    // Validates and stages a save into changes without writing anything. The new revision is the
    // stored revision plus one, with a missing design counting as 0: a stored revision 3 saved
    // with expectedRevision 3 becomes 4, while expectedRevision 2 throws.
    private fun prepareSave(
        value: WindowDesign,
        expectedRevision: Long?,
        draftKey: String?,
        changes: MutableMap<String, Any?>
    ): WindowDesign {
        require(value.validate().isEmpty()) { value.validate().joinToString() }
        val current = get(value.id)
        if (expectedRevision != null && (current?.revision ?: 0L) != expectedRevision) {
            throw WindowSaveConflictException()
        }
        // A design shown by a live home widget may only be saved when it already exists and keeps
        // the same frame layout.
        val shownOnHome = liveBindings().any { it.designId == value.id }
        if (shownOnHome && (current == null || !value.hasSameFrameLayout(current))) {
            error("配置済みの窓はサイズと組の並びを変更できません。別の窓としてつくってください。")
        }
        val saved = value.copy(revision = (current?.revision ?: 0L) + 1L)
        val encoded = DesignCodec.encode(saved)
        changes["design.${value.id}"] = encoded
        // Drafts that decode equal to the old stored version are rewritten to the new encoding, so
        // drafts that were unchanged copies follow the save and are not left one revision behind.
        if (current != null) {
            prefs.all
                .filterKeys { it.startsWith("draft.") }
                .filterValues { DesignCodec.decode(it as? String) == current }
                .keys
                .forEach { changes[it] = encoded }
        }
        if (draftKey != null) changes["draft.$draftKey"] = encoded
        return saved
    }

    // The copy starts at revision 1 and draws fresh ids from designId() until one is unused, so it
    // never overwrites a stored design.
    fun saveAsNew(value: WindowDesign, draftKey: String): WindowDesign {
        synchronized(lock) {
            require(value.validate().isEmpty()) { value.validate().joinToString() }
            var copy = CommonDesign.copyForEditing(value).copy(revision = 1)
            while (get(copy.id) != null) {
                copy = copy.copy(id = designId())
            }
            val changes = linkedMapOf<String, Any?>("design.${copy.id}" to DesignCodec.encode(copy))
            // The draft is cleared only if it still equals the value being saved; a draft that
            // differs from it is kept.
            if (draft(draftKey) == value) {
                changes["draft.$draftKey"] = null
                changes["draftPanel.$draftKey"] = null
                changes["draftPin.$draftKey"] = null
            }
            commitChanges(changes, "別の窓として保存できませんでした。編集内容は残っています。")
            return copy
        }
    }

    // If the design is already stored, the stored version is placed and the passed content is
    // ignored; otherwise it is saved, with its own revision as the expected one. A non-blank
    // differing name triggers a second staged save on top of the first.
    fun attach(widgetId: Int, design: WindowDesign, panel: Int, name: String = "", notify: Boolean = true) {
        synchronized(lock) {
            val changes = mutableMapOf<String, Any?>()
            var saved = get(design.id) ?: prepareSave(design, design.revision, null, changes)
            if (name.isNotBlank() && name != saved.name) {
                saved = prepareSave(saved.copy(name = name), get(saved.id)?.revision ?: 0L, null, changes)
            }
            prepareAttachment(saved, widgetId, panel, design.frame, notify, changes)
            commitChanges(changes, "窓を配置できませんでした。もう一度お試しください。")
        }
    }

    // Places an already stored design with the caller's frame rather than the design's own; fails
    // if the design id is not stored.
    fun attachPublished(widgetId: Int, designId: String, panel: Int, frame: FrameProfile, notify: Boolean = true): WindowDesign {
        synchronized(lock) {
            val saved = get(designId) ?: error("保存した窓が見つかりません。自分の窓から選び直してください。")
            val changes = mutableMapOf<String, Any?>()
            prepareAttachment(saved, widgetId, panel, frame, notify, changes)
            commitChanges(changes, "窓を配置できませんでした。もう一度お試しください。")
            return saved
        }
    }

    // PlacementRules.check runs before any key is staged, so an exception from it leaves nothing
    // to commit. With notify, "placed" records this widget id for placed() to report.
    private fun prepareAttachment(
        saved: WindowDesign,
        widgetId: Int,
        panel: Int,
        frame: FrameProfile,
        notify: Boolean,
        changes: MutableMap<String, Any?>
    ) {
        PlacementRules.check(saved, widgetId, panel, frame, liveBindings())
        changes["widget.$widgetId.design"] = saved.id
        changes["widget.$widgetId.panel"] = panel
        if (notify) changes["placed"] = widgetId
    }

    // A blank token means no pin was involved; the manual pin marker is cleared only when it
    // points at this token.
    private fun finishPinChanges(token: String, changes: MutableMap<String, Any?>) {
        if (token.isBlank()) return
        changes["pin.$token"] = null
        if (prefs.getString("manualPin", null) == token) changes["manualPin"] = null
    }

    // After a design's first save (revision 1), the "new" draft for the same id still at revision
    // 0 is moved to 1, so a later save that passes the draft's revision as expected does not
    // conflict.
    private fun acknowledgeChanges(saved: WindowDesign, changes: MutableMap<String, Any?>) {
        if (saved.revision != 1L) return
        draft()?.takeIf { it.id == saved.id && it.revision == 0L }?.let {
            changes["draft.new"] = DesignCodec.encode(it.copy(revision = 1L))
        }
    }

    // Finishes configuring a widget: the widget must still be installed, then either an existing
    // stored design is placed (addToPublished) or the value is saved. The widget's draft keys and
    // the pin token are cleared in the same commit.
    fun completeConfiguration(
        widgetId: Int,
        value: WindowDesign,
        panel: Int,
        frame: FrameProfile,
        draftKey: String,
        token: String = "",
        addToPublished: Boolean = false
    ): WindowDesign {
        synchronized(lock) {
            if (widgetId !in installedWidgets()) {
                error("この枠はホームから削除されました。編集内容は残っています。")
            }
            val changes = mutableMapOf<String, Any?>()
            val saved = if (addToPublished) {
                get(value.id) ?: error("保存した窓が見つかりません。")
            } else {
                prepareSave(value, value.revision, null, changes)
            }
            if (addToPublished) PlacementRules.checkPending(value, saved)
            // The placed notice is only raised when the widget had no binding before, that is on
            // its first configuration.
            prepareAttachment(saved, widgetId, panel, frame, notify = binding(widgetId) == null, changes = changes)
            if (!addToPublished) acknowledgeChanges(saved, changes)
            changes["draft.$draftKey"] = null
            changes["draftPanel.$draftKey"] = null
            changes["draftPin.$draftKey"] = null
            finishPinChanges(token, changes)
            commitChanges(changes, "配置を保存できませんでした。編集内容は残っています。")
            return saved
        }
    }

    fun rename(widgetId: Int, name: String): WindowDesign {
        synchronized(lock) {
            val current = forWidget(widgetId) ?: error("この窓は見つかりません。")
            return renameWindow(current.id, name, current.revision)
        }
    }

    // Names are cleaned before saving: newlines become spaces, the result is trimmed and cut to 40
    // characters.
    fun renameWindow(id: String, name: String, expectedRevision: Long): WindowDesign {
        synchronized(lock) {
            val current = get(id) ?: error("この窓は見つかりません。")
            return save(current.copy(name = name.replace('\n', ' ').trim().take(40)), expectedRevision)
        }
    }

    // Deletion needs the current revision and no live widget showing the design. Stale bindings,
    // drafts holding the design and staged pins embedding it are all removed in the same commit.
    fun deleteWindow(id: String, expectedRevision: Long) {
        synchronized(lock) {
            val current = get(id) ?: error("この窓は見つかりません。")
            if (current.revision != expectedRevision) error("この窓は変更されています。一覧を開き直してください。")
            val all = prefs.all
            if (liveBindings().any { it.designId == id }) error("ホームに置いている窓は削除できません。先にホーム画面から削除してください。")
            val changes = mutableMapOf<String, Any?>("design.$id" to null)
            recordedBindings().filter { it.designId == id }.forEach { removeBindingChanges(it.widgetId, changes) }
            all.filterKeys { it.startsWith("draft.") }
                .filterValues { DesignCodec.decode(it as? String)?.id == id }
                .keys.forEach {
                    val key = it.removePrefix("draft.")
                    changes[it] = null
                    changes["draftPanel.$key"] = null
                    changes["draftPin.$key"] = null
                }
            // Pin entries that are not JSON or lack a "design" field map to null and are kept.
            all.filterKeys { it.startsWith("pin.") }
                .filterValues { raw ->
                    runCatching { JSONObject(raw as String).getString("design") }.getOrNull()
                        ?.let(DesignCodec::decode)?.id == id
                }
                .keys.forEach {
                    changes[it] = null
                    if (all["manualPin"] == it.removePrefix("pin.")) changes["manualPin"] = null
                }
            commitChanges(changes, "削除できませんでした。もう一度お試しください。")
        }
    }

    // Clears every per-widget key, including the widget's edit drafts, and the placed notice when
    // it points at this widget.
    private fun removeBindingChanges(widgetId: Int, changes: MutableMap<String, Any?>) {
        listOf(
            "widget.$widgetId.design",
            "widget.$widgetId.panel",
            "widget.$widgetId.name",
            "host.$widgetId",
            "draft.edit.$widgetId",
            "draftPanel.edit.$widgetId",
            "draftPin.edit.$widgetId"
        ).forEach { changes[it] = null }
        if (placed() == widgetId) changes["placed"] = null
    }

    fun remove(widgetId: Int) {
        synchronized(lock) {
            val changes = mutableMapOf<String, Any?>()
            removeBindingChanges(widgetId, changes)
            commitChanges(changes, "配置の情報を削除できませんでした。")
        }
    }

    // oldIds and newIds are paired by index, and any extra entries in the longer array are
    // ignored. Bindings are read before any key is edited; old ids that do not appear in newIds
    // lose their design, panel and name keys, and only design and panel are copied to the new ids.
    fun restore(oldIds: IntArray, newIds: IntArray) {
        synchronized(lock) {
            val bindings = oldIds.map(::binding)
            val editor = prefs.edit()
            oldIds.filterNot(newIds::contains).forEach {
                editor.remove("widget.$it.design").remove("widget.$it.panel").remove("widget.$it.name")
            }
            newIds.zip(bindings).forEach { (id, binding) ->
                if (binding != null) editor.putString("widget.$id.design", binding.designId).putInt("widget.$id.panel", binding.panel)
            }
            check(editor.commit())
        }
    }

    // Drafts are keyed by name; "new" is the default, and other code uses keys such as "previous"
    // and "edit.<widgetId>".
    fun draft(key: String = "new") = DesignCodec.decode(prefs.getString("draft.$key", null))

    fun saveDraft(value: WindowDesign, key: String = "new") {
        prefs.edit().putString("draft.$key", DesignCodec.encode(value)).apply()
    }

    fun clearDraft(key: String = "new") { prefs.edit().remove("draft.$key").remove("draftPanel.$key").remove("draftPin.$key").apply() }

    // Reverts the draft to the saved design, or removes it when there is none; unlike clearDraft
    // this commits synchronously and fails if the write fails.
    fun discardDraft(saved: WindowDesign?, key: String = "new") {
        val editor = prefs.edit().remove("draftPanel.$key").remove("draftPin.$key")
        if (saved == null) editor.remove("draft.$key") else editor.putString("draft.$key", DesignCodec.encode(saved))
        if (!editor.commit()) error("変更を破棄できませんでした。もう一度お試しください。")
    }

    fun draftPanel(key: String) = prefs.getInt("draftPanel.$key", 0)
    fun draftPin(key: String) = prefs.getString("draftPin.$key", "").orEmpty()

    // Stores the design, panel and token together so a later manual start can resume at the same
    // panel with the same pin.
    fun savePlacementDraft(value: ManualWindowStart, key: String) {
        synchronized(lock) {
            commitChanges(
                mapOf(
                    "draft.$key" to DesignCodec.encode(value.design),
                    "draftPanel.$key" to value.panel,
                    "draftPin.$key" to value.token
                ),
                "作成中の窓を開けませんでした。もう一度お試しください。"
            )
        }
    }

    // When the previous "new" draft belongs to a different design it is kept under "previous"; a
    // draft with the same id is simply replaced.
    fun startDraft(value: WindowDesign) {
        synchronized(lock) {
            val current = draft()
            val editor = prefs.edit().putString("draft.new", DesignCodec.encode(value))
            if (current != null && current.id != value.id) {
                editor.putString("draft.previous", DesignCodec.encode(current))
            }
            check(editor.commit())
        }
    }

    // Swaps the "new" and "previous" drafts; when there is no "new" draft, "previous" is removed
    // after it is restored.
    fun restorePreviousDraft(): WindowDesign? {
        synchronized(lock) {
            val previous = draft("previous") ?: return null
            val editor = prefs.edit().putString("draft.new", DesignCodec.encode(previous))
            draft()?.let { editor.putString("draft.previous", DesignCodec.encode(it)) } ?: editor.remove("draft.previous")
            check(editor.commit())
            return previous
        }
    }

    // Entries that cannot be parsed discard the whole list. Landscape orders sizes by widest first
    // and portrait by tallest first, so sizes 300x200 and 250x400 list as 300x200 first in
    // landscape and 250x400 first in portrait.
    fun hostSizes(widgetId: Int): List<HostSize> {
        val sizes = runCatching {
            val array = JSONArray(prefs.getString("host.$widgetId", "[]"))
            (0 until array.length()).map { index ->
                val value = array.getJSONObject(index)
                HostSize(value.getDouble("width").toFloat(), value.getDouble("height").toFloat())
            }.filter { it.valid() }
        }.getOrDefault(emptyList())
        return if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            sizes.sortedWith(compareByDescending<HostSize> { it.width }.thenBy { it.height })
        } else {
            sizes.sortedWith(compareByDescending<HostSize> { it.height }.thenBy { it.width })
        }
    }

    // The new size goes in front of the sorted list and only four are kept, so with four stored
    // sizes the last one under the current orientation's order is dropped. Sizes already present
    // or not valid are ignored.
    fun recordHostSize(widgetId: Int, size: HostSize) {
        synchronized(lock) {
            if (!size.valid()) return
            val current = hostSizes(widgetId)
            if (size in current) return
            val array = JSONArray()
            (listOf(size) + current).take(4).forEach { array.put(JSONObject().put("width", it.width).put("height", it.height)) }
            prefs.edit().putString("host.$widgetId", array.toString()).apply()
        }
    }

    fun clearHostSizes(widgetId: Int) {
        prefs.edit().remove("host.$widgetId").apply()
    }

    // Stages a design and panel for a later pin request and returns the token it is stored under;
    // the panel must be within the design's panelCount.
    fun stagePin(value: WindowDesign, panel: Int): String {
        synchronized(lock) {
            require(value.validate().isEmpty()) { value.validate().joinToString() }
            require(panel in 0 until value.panelCount)
            val token = designId()
            val editor = prefs.edit()
            // Staged pins older than a week are dropped.
            val cutoff = System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000L
            prefs.all.filterKeys { it.startsWith("pin.") }.forEach { (key, raw) ->
                val created = runCatching { JSONObject(raw as String).optLong("at") }.getOrDefault(0L)
                if (created < cutoff) editor.remove(key)
            }
            val pin = JSONObject()
                .put("design", DesignCodec.encode(value))
                .put("panel", panel)
                .put("at", System.currentTimeMillis())
            check(editor.putString("pin.$token", pin.toString()).commit())
            return token
        }
    }

    // The return inside runCatching leaves the whole function with null; an expired pin (older
    // than 604,800,000 ms), a missing field or an out-of-range panel all end as null as well.
    fun pendingPin(token: String): PendingWindowPin? = runCatching {
        val raw = prefs.getString("pin.$token", null) ?: return null
        val value = JSONObject(raw)
        val age = System.currentTimeMillis() - value.getLong("at")
        require(age <= 7 * 24 * 60 * 60 * 1000L)
        val design = DesignCodec.decode(value.getString("design")) ?: return null
        val panel = value.getInt("panel")
        require(panel in 0 until design.panelCount)
        PendingWindowPin(design, panel)
    }.getOrNull()

    // Only a token that pendingPin still accepts may become the manual pin.
    fun markManualPin(token: String) {
        check(pendingPin(token) != null)
        check(prefs.edit().putString("manualPin", token).commit())
    }

    // A manual pin is preferred when its frame matches and its panel is not already shown by a
    // live widget of that design; the stored version of the design is used if it exists and keeps
    // the same layout. Otherwise the "new" draft with a matching frame is used at its first free
    // panel: with panelCount 3 and panels 0 and 2 placed, it starts at 1. With every panel taken,
    // what CommonDesign.clone returns for the draft starts at panel 0.
    fun manualStart(frame: FrameProfile): ManualWindowStart? {
        val bindings = liveBindings()
        val manualToken = prefs.getString("manualPin", "").orEmpty()
        val manual = pendingPin(manualToken)?.takeIf {
            it.design.frame == frame && it.panel !in manualStartPanels(bindings, it.design.id)
        }?.let {
            val published = get(it.design.id)
            val design = published ?: it.design
            if (design.hasSameFrameLayout(it.design) && design.frame == frame && it.panel in 0 until design.panelCount) {
                ManualWindowStart(design, it.panel, manualToken, published != null)
            } else null
        }
        if (manual != null) return manual
        val draft = draft()?.takeIf { it.frame == frame } ?: return null
        val occupied = manualStartPanels(bindings, draft.id)
        val emptyPanel = (0 until draft.panelCount).firstOrNull { it !in occupied }
        if (emptyPanel != null) {
            val published = get(draft.id)
            val design = published ?: draft
            return if (
                design.frame == frame &&
                emptyPanel in 0 until design.panelCount
            ) ManualWindowStart(design, emptyPanel, published = published != null)
            else null
        }
        return ManualWindowStart(CommonDesign.clone(draft), 0)
    }

    private fun manualStartPanels(bindings: List<WindowBinding>, designId: String): Set<Int> =
        bindings.filter { it.designId == designId }.map { it.panel }.toSet()

    fun finishManualPin(token: String) {
        if (token.isBlank()) return
        val editor = prefs.edit().remove("pin.$token")
        if (prefs.getString("manualPin", null) == token) editor.remove("manualPin")
        check(editor.commit())
    }

    // Unlike acknowledgeChanges, this writes the draft straight away with apply() rather than
    // through a change map.
    fun acknowledgeFirstPlacement(saved: WindowDesign) {
        if (saved.revision != 1L) return
        draft()?.takeIf { it.id == saved.id && it.revision == 0L }?.let {
            saveDraft(it.copy(revision = 1L))
        }
    }

    // Returns null when the token has no valid pending pin. An existing stored design must pass
    // checkPending against the pinned copy; otherwise the pinned design is saved first. The frame
    // argument, when given, replaces the pin's own frame for the placement check.
    fun completePin(token: String, widgetId: Int, frame: FrameProfile? = null): WindowDesign? {
        synchronized(lock) {
            val pin = pendingPin(token) ?: return null
            val existing = get(pin.design.id)
            existing?.let { PlacementRules.checkPending(pin.design, it) }
            val changes = mutableMapOf<String, Any?>()
            val saved = existing ?: prepareSave(pin.design, pin.design.revision, null, changes)
            prepareAttachment(
                saved,
                widgetId,
                pin.panel,
                frame ?: pin.design.frame,
                notify = binding(widgetId) == null,
                changes = changes
            )
            // For a first save, a "new" draft still at the pinned revision is moved to the saved
            // revision so that later saves from it do not conflict.
            if (existing == null) {
                draft()?.takeIf {
                    it.id == saved.id && it.revision == pin.design.revision
                }?.let { changes["draft.new"] = DesignCodec.encode(it.copy(revision = saved.revision)) }
            }
            finishPinChanges(token, changes)
            commitChanges(changes, "配置を保存できませんでした。もう一度設定してください。")
            return saved
        }
    }

    // Returns -1 when no placement notice is pending.
    fun placed() = prefs.getInt("placed", -1)
    fun dismissPlaced() { prefs.edit().remove("placed").apply() }

    fun listen(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    fun unlisten(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }

    // Moves old "template." entries into saved windows.
    private fun migratePersonalTemplates() {
        // A template whose stored id is already taken by a design, or by one staged in this pass,
        // gets fresh ids from designId() until one is free. A template that fails validation keeps
        // its key and is not moved.
        synchronized(lock) {
            val all = prefs.all
            val changes = mutableMapOf<String, Any?>()
            all.filterKeys { it.startsWith("template.") }.forEach { (key, value) ->
                val old = runCatching { JSONObject(value as String) }.getOrNull() ?: return@forEach
                val stored = DesignCodec.decode(old.optString("design")) ?: return@forEach
                var id = stored.id
                while (all.containsKey("design.$id") || changes.containsKey("design.$id")) id = designId()
                // A blank name falls back to the design's title.
                val name = old.optString("name", stored.name).replace('\n', ' ').trim().take(40).ifBlank { stored.title }
                val migrated = stored.copy(id = id, revision = 1, name = name)
                if (migrated.validate().isEmpty()) {
                    changes["design.$id"] = DesignCodec.encode(migrated)
                    changes[key] = null
                }
            }
            if (changes.isNotEmpty()) commitChanges(changes, "以前のお手本を自分の窓へ移せませんでした。もう一度お試しください。")
        }
    }

    // Moves per-widget names onto the designs they show.
    private fun migrateWindowNames() {
        // Every legacy name key is removed even when its design cannot be found. When several
        // widgets show one design, the name from the widget with the lowest panel wins, with ties
        // broken by the lowest widget id; the design's revision goes up by one, and drafts equal
        // to the old design follow it.
        synchronized(lock) {
            val all = prefs.all
            val legacy = all.filterKeys { it.startsWith("widget.") && it.endsWith(".name") }
            if (legacy.isEmpty()) return
            val changes = legacy.keys.associateWith { null }.toMutableMap<String, Any?>()
            data class Item(val widgetId: Int, val designId: String, val name: String)
            legacy.mapNotNull { (key, value) ->
                val id = key.removePrefix("widget.").removeSuffix(".name").toIntOrNull() ?: return@mapNotNull null
                val name = (value as? String)?.takeIf(String::isNotBlank) ?: return@mapNotNull null
                val designId = all["widget.$id.design"] as? String ?: return@mapNotNull null
                Item(id, designId, name)
            }.sortedWith(compareBy<Item> { all["widget.${it.widgetId}.panel"] as? Int ?: 0 }.thenBy { it.widgetId })
                .groupBy { it.designId }
                .forEach { (designId, items) ->
                    val design = get(designId) ?: return@forEach
                    val name = items.first().name.replace('\n', ' ').trim().take(40)
                    val changed = design.copy(revision = design.revision + 1, name = name)
                    val encoded = DesignCodec.encode(changed)
                    changes["design.$designId"] = encoded
                    all.filterKeys { it.startsWith("draft.") }
                        .filterValues { DesignCodec.decode(it as? String) == design }
                        .keys.forEach { changes[it] = encoded }
                }
            commitChanges(changes, "窓の名前を更新できませんでした。")
        }
    }

    // Writes all changes at once; on failure tries to put the previous values back.
    private fun commitChanges(changes: Map<String, Any?>, message: String) {
        // Keys missing before the write map to null, so the rollback removes them. The rollback's
        // own result is ignored, and the caller always gets the exception.
        val previous = changes.keys.associateWith(prefs.all::get)
        if (!writeChanges(changes)) {
            writeChanges(previous)
            throw IllegalStateException(message)
        }
    }

    // Only null, String and Int values are accepted; any other type throws before commit, so
    // nothing from that map is written.
    private fun writeChanges(changes: Map<String, Any?>): Boolean {
        val editor = prefs.edit()
        changes.forEach { (key, value) ->
            when (value) {
                null -> editor.remove(key)
                is String -> editor.putString(key, value)
                is Int -> editor.putInt(key, value)
                else -> error("Unsupported window preference: $key")
            }
        }
        return editor.commit()
    }

    companion object {
        /**
         * Held in the companion, so every repository instance in the process shares this one lock.
         */
        private val lock = Any()
    }
}

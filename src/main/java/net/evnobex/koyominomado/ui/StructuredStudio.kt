/*
 * Runs a two-page window studio: page 0 edits one draft design in QuickDesigner and any other page
 * lists saved windows. The draft is kept both in WindowRepository and in Compose state, and each
 * edit goes through change so the two stay in step. A preference listener bumps a version counter,
 * and the bindings, saved windows, host sizes and profiles are rebuilt from that counter. Actions
 * that replace the draft run through an EditorExitGuard and bump draftGeneration, which restarts
 * the designer. pinWindow stages a pin and asks the launcher for a widget.
 */
package net.evnobex.koyominomado.ui

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import net.evnobex.koyominomado.R
import net.evnobex.koyominomado.design.CommonDesign
import net.evnobex.koyominomado.design.EditorPresentation
import net.evnobex.koyominomado.design.QuickDesign
import net.evnobex.koyominomado.design.WindowDesign
import net.evnobex.koyominomado.design.WindowRepository
import net.evnobex.koyominomado.design.WindowSaveConflictException
import net.evnobex.koyominomado.widget.WidgetUpdates
import net.evnobex.koyominomado.widget.WindowProviders

/** Structured quick-composition and saved-window management. */
@Composable
@Suppress("LongParameterList")
fun StructuredStudio(
    now: Instant,
    widgets: List<Int>,
    session: Int,
    page: Int,
    setPage: (Int) -> Unit,
    onPin: (WindowDesign, Int) -> Unit,
    onEdit: (Int) -> Unit,
    leave: () -> Unit,
    onEditingChanged: (Boolean) -> Unit = {},
    savedWindowId: String = "",
    onSavedWindowShown: () -> Unit = {},
) {
    val context = LocalContext.current
    val repository = remember { WindowRepository(context) }
    // Keyed on session, so a new session reloads the stored draft, or a fresh design when none is
    // stored.
    val draft = remember(session) { mutableStateOf(repository.draft() ?: QuickDesign.create(0)) }
    val resumeRequested = rememberSaveable(session) { mutableStateOf(false) }
    val draftGeneration = rememberSaveable(session) { mutableIntStateOf(0) }
    // Only session 0 opens on the template picker; later sessions go straight to the designer.
    val startAtTemplates = rememberSaveable(session) { mutableStateOf(session == 0) }
    // The value -1 means there is no page to go back to, which keeps the BackHandler below
    // disabled.
    val editorReturnPage = rememberSaveable(session) { mutableIntStateOf(-1) }
    val localGuard = LocalEditorExitGuard.current
    // When an outer guard is provided it is reused, and the dialog is left to that caller (see the
    // check at the end).
    val guard = localGuard ?: remember { EditorExitGuard() }
    val holder = rememberSaveableStateHolder()
    val gridState = rememberLazyGridState()
    val savedCopyId = rememberSaveable { mutableStateOf("") }
    // The incoming id is consumed once: it is copied into saveable state, then onSavedWindowShown
    // lets the caller clear it, so the highlight survives rotation without being applied again.
    LaunchedEffect(savedWindowId) {
        if (savedWindowId.isNotBlank()) {
            savedCopyId.value = savedWindowId
            onSavedWindowShown()
        }
    }
    // A non-blank message opens one of the two dialogs below, and clearing it closes them.
    val saveMessage = remember { mutableStateOf("") }
    val saveFailedTitle = remember { mutableStateOf("保存できませんでした") }
    val saveConflict = remember { mutableStateOf(false) }
    val storeVersion = remember { mutableIntStateOf(0) }
    // Any preference change bumps storeVersion, which re-keys the repository reads below. The
    // listener is removed on dispose so it does not outlive the screen.
    DisposableEffect(repository) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            storeVersion.intValue += 1
        }
        repository.listen(listener)
        onDispose { repository.unlisten(listener) }
    }
    val version = storeVersion.intValue
    LaunchedEffect(version) {
        // Adopts the stored draft only when it has the same id and a higher revision. For example,
        // local revision 3 with stored revision 4 is replaced, while stored revision 3 leaves
        // local edits alone.
        repository.draft()?.takeIf { it.id == draft.value.id && it.revision > draft.value.revision }?.let { draft.value = it }
    }
    val bindings =
        remember(widgets, version) {
            widgets.mapNotNull { widget -> repository.binding(widget) }
        }
    val savedWindows = remember(version) { repository.savedWindows() }
    val hostSizes =
        remember(widgets, version) {
            // Only the first reported host size of each widget is kept, and widgets without one
            // are dropped.
            widgets.mapNotNull { widget -> repository.hostSizes(widget).firstOrNull()?.let { widget to it } }.toMap()
        }
    val profiles =
        remember(widgets, version) {
            // Profiles are looked up only for widgets that have no design yet; they are shown as
            // unconfigured.
            widgets.filter { repository.forWidget(it) == null }.mapNotNull { id -> WindowProviders.profile(context, id)?.let { id to it } }.toMap()
        }
    val panels = bindings.filter { it.designId == draft.value.id }.map { it.panel }.toSet()
    // Lowest panel of the draft not yet on a widget. With panelCount 3 and panels {0, 2} this
    // gives 1, and it gives null once every panel is placed.
    val freePanel = (0 until draft.value.panelCount).firstOrNull { it !in panels }
    val savedDesign = remember(draft.value.id, version) { repository.get(draft.value.id) }
    // The saved copy is used as the preview only when at least one of its panels is on the home
    // screen.
    val savedPanelDesign = savedDesign.takeIf { panels.isNotEmpty() }

    fun change(design: WindowDesign) {
        // A design with another id starts a new stored draft, and the same id overwrites the
        // current one.
        if (design.id != draft.value.id) repository.startDraft(design) else repository.saveDraft(design)
        draft.value = design
    }
    // With a saved copy, discarding returns to it; without one, the screen resets to a fresh
    // design and the template picker. Either way the designer restarts, so none of its remembered
    // state outlives the discarded edits.
    fun discard() {
        repository.discardDraft(savedDesign)
        if (savedDesign != null) {
            draft.value = savedDesign
        } else {
            draft.value = QuickDesign.create(0)
            resumeRequested.value = false
            startAtTemplates.value = true
        }
        // A new generation changes the key around QuickDesigner, so the designer is rebuilt from
        // the new draft.
        draftGeneration.intValue += 1
        saveMessage.value = ""
    }

    fun resumeDraft() {
        // Returns without any change when no draft is stored.
        val pending = repository.draft() ?: return
        draft.value = pending
        savedCopyId.value = ""
        // Page 2 becomes the place Back returns to from the editor.
        editorReturnPage.intValue = 2
        resumeRequested.value = true
        startAtTemplates.value = false
        draftGeneration.intValue += 1
        setPage(0)
    }

    fun openSaved(design: WindowDesign) {
        val selected = repository.get(design.id) ?: return
        val active = bindings.firstOrNull { it.designId == selected.id }
        // A design already placed on a widget is handed to onEdit for that widget instead of
        // opening a draft.
        if (active != null) {
            onEdit(active.widgetId)
            return
        }
        // The block runs only when the guard allows it; resumeDraft is passed alongside as the
        // guard's other path.
        guard.requestDraftReplacement(repository, ::resumeDraft) {
            savedCopyId.value = ""
            editorReturnPage.intValue = 2
            resumeRequested.value = true
            startAtTemplates.value = false
            draftGeneration.intValue += 1
            // change runs after the flags are set, and it starts a stored draft because the id
            // differs from the current one.
            change(selected)
            setPage(0)
        }
    }

    fun createNew() {
        guard.requestDraftReplacement(repository, ::resumeDraft) {
            // A failure while clearing the draft shows the plain error dialog with its own title,
            // not the conflict dialog.
            runCatching {
                savedCopyId.value = ""
                repository.discardDraft(null)
                draft.value = QuickDesign.create(0)
                editorReturnPage.intValue = 2
                resumeRequested.value = false
                startAtTemplates.value = true
                draftGeneration.intValue += 1
                setPage(0)
            }.onFailure { error ->
                saveConflict.value = false
                saveFailedTitle.value = "新しい窓を開けませんでした"
                saveMessage.value = error.message.orEmpty()
            }
        }
    }

    fun copyWindow(design: WindowDesign) {
        val source = repository.get(design.id) ?: return
        guard.requestDraftReplacement(repository, ::resumeDraft) {
            savedCopyId.value = ""
            editorReturnPage.intValue = 2
            resumeRequested.value = true
            startAtTemplates.value = false
            draftGeneration.intValue += 1
            // change starts a new stored draft when the copy's id differs from the current draft's
            // id.
            change(CommonDesign.copyForEditing(source))
            setPage(0)
        }
    }

    fun renameWindow(design: WindowDesign, name: String) {
        val affectedDraft = draft.value.id == design.id
        // The revision is passed so the repository can check it against the stored copy.
        val renamed = repository.renameWindow(design.id, name, design.revision)
        if (affectedDraft) {
            // Prefers the stored draft after renaming and falls back to the returned window.
            draft.value = repository.draft() ?: renamed
            draftGeneration.intValue += 1
        }
    }

    fun deleteWindow(design: WindowDesign) {
        repository.deleteWindow(design.id, design.revision)
        // When the deleted window was being edited, the editor resets to templates and the
        // designer's saved state under the "draft" key is dropped.
        if (draft.value.id == design.id) {
            draft.value = QuickDesign.create(0)
            resumeRequested.value = false
            startAtTemplates.value = true
            draftGeneration.intValue += 1
            holder.removeState("draft")
        }
    }
    fun save(expectedRevision: Long) {
        try {
            // A mismatch throws WindowSaveConflictException, which opens the
            // conflict dialog.
            draft.value = repository.save(draft.value, expectedRevision, "new")
            saveMessage.value = ""
            // Widgets are refreshed only when panels of this draft are on the home screen.
            if (panels.isNotEmpty()) WidgetUpdates.refresh(context)
        } catch (error: Exception) {
            // Only a revision conflict selects the conflict dialog; any other failure gets the
            // plain dialog.
            saveConflict.value = error is WindowSaveConflictException
            saveFailedTitle.value = "保存できませんでした"
            saveMessage.value = error.message ?: "保存できませんでした。"
        }
    }
    // Active only on the editor page after a list action has set a return page; the guard may ask
    // before leaving.
    BackHandler(enabled = page == 0 && editorReturnPage.intValue >= 0) {
        guard.request { setPage(editorReturnPage.intValue) }
    }

    // Descendants read this guard, so nested editors share one set of unsaved-change checks.
    CompositionLocalProvider(LocalEditorExitGuard provides guard) {
        Column(Modifier.fillMaxSize()) {
            FlowRow(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                FilterChip(
                    page == 0,
                    {
                        // Leaving the list clears the highlighted saved id; tapping the chip while
                        // already editing does nothing.
                        if (page != 0) {
                            guard.request {
                                savedCopyId.value = ""
                                setPage(0)
                            }
                        }
                    },
                    { Text("編集") },
                )
                FilterChip(page != 0, { if (page == 0) guard.request { setPage(2) } }, { Text("一覧") })
            }
            if (saveMessage.value.isNotBlank()) {
                if (saveConflict.value) {
                    SaveConflictDialog(
                        saveMessage.value,
                        // Saving over the original replaces the newer stored revision.
                        { save(repository.get(draft.value.id)?.revision ?: 0L) },
                        onSaveAsNew = {
                        runCatching { repository.saveAsNew(draft.value, "new") }
                            .onSuccess { saved ->
                                draft.value = saved
                                resumeRequested.value = true
                                startAtTemplates.value = false
                                draftGeneration.intValue += 1
                                saveMessage.value = ""
                                savedCopyId.value = saved.id
                                setPage(2)
                            }
                            .onFailure { error ->
                                saveMessage.value = error.message ?: "別の窓として保存できませんでした。"
                            }
                    })
                } else {
                    // Dismissing and confirming both clear the message, which closes the dialog.
                    AlertDialog(
                        { saveMessage.value = "" },
                        confirmButton = { TextButton({ saveMessage.value = "" }) { Text("確認") } },
                        title = { Text(saveFailedTitle.value) },
                        text = { Text("${saveMessage.value}\n編集内容はこの画面に残っています。") },
                    )
                }
            }
            // Only page 0 is the editor; any other page value shows the list.
            if (page == 0) {
                if (panels.isNotEmpty()) {
                    Text(
                        "この組は ${panels.size} / ${draft.value.panelCount} 枚を配置済み",
                        color = Moss,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(horizontal = 18.dp),
                    )
                }
                // The designer's remembered state is held under the key "draft" so deleteWindow
                // can remove it.
                holder.SaveableStateProvider("draft") {
                    // Restart the designer whenever the session, resume state or draft generation changes.
                    key(session, resumeRequested.value, draftGeneration.intValue) {
                        QuickDesigner(
                            draft = draft.value,
                            onChange = ::change,
                            now = now,
                            status = "保存",
                            // The revision sent is the one the draft was based on.
                            onSave = { save(draft.value.revision) },
                            modifier = Modifier.weight(1f),
                            showTemplates = startAtTemplates.value && !resumeRequested.value,
                            canDiscard = repository.draft() != null,
                            statusMessage = windowPlaceLabel(draft.value, freePanel),
                            previewDesign = savedPanelDesign,
                            onEditingChanged = onEditingChanged,
                            baseDesign = savedDesign,
                            onDiscard = ::discard,
                            onPin = {
                                repository.get(draft.value.id)
                                    ?.takeIf { !EditorPresentation.changed(draft.value, it) }
                                    ?.let { saved -> onPin(if (freePanel == null) CommonDesign.clone(saved) else saved, freePanel ?: 0) }
                            },
                        )
                    }
                }
            } else {
                // Takes the height left under the chips, as the designer does on the editor page.
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    SavedWindows(
                        designs = savedWindows,
                        bindings = bindings,
                        now = now,
                        state = gridState,
                        open = ::openSaved,
                        place = onPin,
                        create = ::createNew,
                        rename = ::renameWindow,
                        delete = ::deleteWindow,
                        copy = ::copyWindow,
                        hostSizes = hostSizes,
                        unconfigured = profiles,
                        configure = onEdit,
                        recentlySavedId = savedCopyId.value,
                    )
                }
            }
        }
    }
    // Only a studio that created its own guard shows the dialog, so nested use does not show it
    // twice.
    if (localGuard == null) {
        UnsavedChangesDialog(guard)
    }
}

/**
 * Places [panel] of [design] on the home screen: the window is staged as a pin and the launcher is
 * asked for a widget of its frame size; the frame's receiver completes the pin with the token when
 * the launcher reports the new widget. Where the launcher cannot pin, the user adds the widget by
 * hand and the configure screen offers the staged window.
 */
fun pinWindow(context: Context, design: WindowDesign, panel: Int) {
    val repository = WindowRepository(context)
    // The returned token identifies the staged pin through the launcher callback or the manual
    // path.
    val token = repository.stagePin(design, panel)
    val manager = AppWidgetManager.getInstance(context)
    val provider = WindowProviders.component(context, design.frame)
    // Mutable, so the launcher can add the new widget's id to the callback.
    val callback = PendingIntent.getBroadcast(context, token.hashCode(), Intent().setComponent(provider).putExtra("pin_token", token), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
    // Returns once the launcher accepts the request; when pinning is unsupported or refused, the
    // pin is marked manual and the user is told.
    if (manager.isRequestPinAppWidgetSupported && manager.requestPinAppWidget(provider, null, callback)) return
    repository.markManualPin(token)
    Toast.makeText(context, R.string.widget_add_manually, Toast.LENGTH_LONG).show()
}

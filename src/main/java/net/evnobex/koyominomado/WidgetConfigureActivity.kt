/*
 * Runs the configuration screen for a home-screen widget. It reads the widget id from the
 * launching intent, resolves that widget's frame profile and stored window, and then does one of
 * three things: closes at once, offers an existing window or draft to place, or opens the editor.
 * A PlacementSession is held in the activity and copied into the saved-instance bundle. It records
 * whether this is a first placement and whether a save already succeeded, and onCreate uses it to
 * choose the result sent back to the host. Inside setContent, Compose state picks one of three
 * screens: the start offer, the stored-window screen or the QuickDesigner editor. Every save goes
 * through the local complete function, which writes through WindowRepository, reports RESULT_OK
 * and refreshes the widgets. An EditorExitGuard shared through a composition local gates cancel,
 * back and some button actions, and save failures appear in one of two dialogs.
 */
package net.evnobex.koyominomado

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import net.evnobex.koyominomado.design.EditorPresentation
import net.evnobex.koyominomado.design.PlacementSession
import net.evnobex.koyominomado.design.QuickDesign
import net.evnobex.koyominomado.design.WindowDesign
import net.evnobex.koyominomado.design.WindowRepository
import net.evnobex.koyominomado.design.WindowSaveConflictException
import net.evnobex.koyominomado.ui.AppContentWidth
import net.evnobex.koyominomado.ui.AppWindowLayout
import net.evnobex.koyominomado.ui.EditorExitGuard
import net.evnobex.koyominomado.ui.LocalAppWindowLayout
import net.evnobex.koyominomado.ui.LocalEditorExitGuard
import net.evnobex.koyominomado.ui.KoyomiTheme
import net.evnobex.koyominomado.ui.PaperBackdrop
import net.evnobex.koyominomado.ui.PreviewTimeStatus
import net.evnobex.koyominomado.ui.QuickDesigner
import net.evnobex.koyominomado.ui.SaveConflictDialog
import net.evnobex.koyominomado.ui.UnsavedChangesDialog
import net.evnobex.koyominomado.ui.WindowDesignPreview
import net.evnobex.koyominomado.ui.windowPlaceLabel
import net.evnobex.koyominomado.widget.WidgetUpdates
import net.evnobex.koyominomado.widget.WindowProviders

/**
 * Holds the activity-level state that outlives a single composition: the placement session, which
 * is written to the instance bundle, and two observable values that the Compose tree reads for the
 * preview clock.
 */
class WidgetConfigureActivity : ComponentActivity() {
    /**
     * Placeholder value until onCreate builds the real session from the bundle or the repository.
     * If onCreate finishes early because the widget has no profile, this default is what
     * onSaveInstanceState would write.
     */
    private var placementSession = PlacementSession(
        initialPlacement = false
    )
    /**
     * Clock used by every WindowDesignPreview and by the editor. It is Compose state, so assigning
     * it here or from LaunchedEffect recomposes the previews with the new time.
     */
    internal var previewTime by mutableStateOf(Instant.now())
    /**
     * True between onResume and onPause. The LaunchedEffect keyed on it refreshes previewTime each
     * time the screen comes back to the front.
     */
    internal var foreground by mutableStateOf(false)

    /**
     * Resets the preview clock on every return to the foreground, so a preview left in the
     * background shows the current time rather than the time it was created.
     */
    override fun onResume() {
        super.onResume()
        previewTime = Instant.now()
        foreground = true
    }

    override fun onPause() {
        // Cleared before super.onPause so the flag is already false while the rest of the pause
        // runs.
        foreground = false
        super.onPause()
    }


    /**
     * Persists both session flags so a configuration change or process recreation restores the
     * same placement mode. It also keeps a success that already happened, so the activity can go
     * on returning RESULT_OK. onCreate reads both keys back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(
            KEY_INITIAL_PLACEMENT,
            placementSession.initialPlacement
        )
        outState.putBoolean(
            KEY_PLACEMENT_SUCCEEDED,
            placementSession.returnSuccess
        )
        super.onSaveInstanceState(outState)
    }

    /**
     * Sets up the host result and the placement session before any UI exists, so that every early
     * exit already returns a sensible result to the host.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Falls back to INVALID_APPWIDGET_ID when the extra is missing. That id is then passed to
        // WindowProviders.profile like any other.
        val id = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        )
        // The same result intent carrying the widget id is reused for every setResult call below;
        // only the result code changes.
        val result = Intent().putExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            id
        )
        // Starts from RESULT_CANCELED, so finishing through back, cancel, the missing-profile exit
        // or a discard reports cancellation, unless a later setResult switches the code to OK. A
        // widget host treats a cancelled configuration as a declined placement.
        setResult(RESULT_CANCELED, result)
        val profile = WindowProviders.profile(this, id)
        // Without a frame profile for this id, nothing can be edited or placed, so the activity
        // closes with the cancelled result.
        if (profile == null) {
            finish()
            return
        }
        val repository = WindowRepository(this)
        // The window already bound to this widget, or null when the widget has none yet. The null
        // case is what marks a first placement.
        val saved = repository.forWidget(id)
        // A restored bundle takes priority. Otherwise initialPlacement is true exactly when no
        // window is saved for the widget. For example, a freshly added widget with saved == null
        // starts with initialPlacement = true and returnSuccess = false.
        placementSession = PlacementSession(
            initialPlacement = savedInstanceState
                ?.getBoolean(KEY_INITIAL_PLACEMENT)
                ?: (saved == null),
            returnSuccess = savedInstanceState
                ?.getBoolean(KEY_PLACEMENT_SUCCEEDED)
                ?: false
        )
        // After recreation following a successful save, the earlier success is reported again,
        // because the new activity instance begins from the RESULT_CANCELED set above.
        if (placementSession.returnSuccess) {
            setResult(RESULT_OK, result)
        }
        // When the session reports that placement has finished, given whether a saved window now
        // exists, no UI is shown. The activity returns OK, refreshes the widgets and closes.
        if (placementSession.completed(saved != null)) {
            setResult(RESULT_OK, result)
            WidgetUpdates.refreshAfterSave(this)
            finish()
            return
        }
        // Key under which this widget's unsaved edits live in the repository. For example, widget
        // id 42 uses "edit.42".
        val draftKey = "edit.$id"
        val existingDraft = repository.draft(draftKey)
        // Choice of the design to edit, in priority order: an unsaved draft for this widget, then
        // the window already saved for it, then a new QuickDesign made from template 0 with this
        // widget's frame.
        val working = existingDraft ?: saved
            ?: QuickDesign.create(0).copy(frame = profile)
        val initialPlacement = placementSession.initialPlacement
        // Only a first placement looks for a manual start candidate. When editing an already
        // placed widget, start stays null and the start offer can never appear.
        val start = if (initialPlacement) {
            repository.manualStart(profile)
        } else {
            null
        }

        // Lets content draw behind the system bars. The main column then applies
        // safeDrawingPadding to keep its controls clear of them.
        enableEdgeToEdge()
        setContent {
            // The window currently stored for this widget. It is null until the first successful
            // complete, and after that it holds the stored copy, which later saves are compared
            // against.
            var sourceDesign by remember {
                mutableStateOf(saved)
            }
            var design by remember {
                // The frame is forced to the widget's profile whatever the source, matching
                // frameLocked = true on the editor, so the size cannot drift from the host's
                // frame.
                mutableStateOf(working.copy(frame = profile))
            }
            // True while complete is writing. It disables the buttons, makes back presses do
            // nothing, and makes a second call to complete return at once.
            var busy by remember { mutableStateOf(false) }
            // Bumped whenever the editor must be rebuilt from the current design. The
            // key(reloadKey) block discards QuickDesigner's internal state when this value
            // changes.
            var reloadKey by rememberSaveable { mutableIntStateOf(0) }
            // The start offer appears only when the widget has no saved window, there is no draft,
            // and the repository found a start candidate. Being saveable, a choice the user
            // already made survives recreation.
            var offerStart by rememberSaveable {
                mutableStateOf(
                    sourceDesign == null && existingDraft == null && start != null
                )
            }
            // Makes the editor offer templates, which only makes sense for a widget starting from
            // nothing. It is also set to true by the two new-window buttons.
            var offerBlank by rememberSaveable {
                mutableStateOf(sourceDesign == null && existingDraft == null)
            }
            var pendingPanel by rememberSaveable {
                // Panel index for placement: the panel of the widget's existing binding if there
                // is one, otherwise the panel remembered with the draft.
                mutableIntStateOf(
                    repository.binding(id)?.panel
                        ?: repository.draftPanel(draftKey)
                )
            }
            var pendingToken by rememberSaveable {
                // Token remembered with the draft. It is passed to completeConfiguration, and a
                // non-blank token changes the wording of the start offer.
                mutableStateOf(repository.draftPin(draftKey))
            }
            // One guard for the whole screen. It is shared with the editor through
            // LocalEditorExitGuard and shown by UnsavedChangesDialog, and the cancel button, the
            // back handler and several buttons ask it to run their action.
            val editorExitGuard = remember {
                EditorExitGuard()
            }
            // An empty string means no error. Any non-blank text opens one of the two dialogs at
            // the end of the tree.
            var saveError by remember { mutableStateOf("") }
            // Chooses SaveConflictDialog rather than the plain error dialog. It is only reassigned
            // inside complete.
            var conflictDetected by remember { mutableStateOf(false) }
            // A saved window whose id matches the working design, shown when no placement choice is pending.
            val storedDesign =
                if (
                    sourceDesign == null &&
                    !offerStart &&
                    !offerBlank
                ) {
                    // Looks up the working design's id in the repository. A hit switches the
                    // screen to the plain "place the saved window" view instead of the editor.
                    repository.get(design.id)
                } else {
                    null
                }
            // The single write path for placement. It stores the design through
            // completeConfiguration, adopts the stored copy as both design and sourceDesign, marks
            // the session successful, and returns OK. With fromHostPicker set, the window is also
            // added to the published ones.
            fun complete(
                draft: WindowDesign,
                panel: Int,
                token: String,
                fromHostPicker: Boolean = false
            ) {
                // Drops the call while another save is still running, so one click can never
                // produce two writes.
                if (busy) return
                busy = true
                try {
                    val stored = repository.completeConfiguration(
                        widgetId = id,
                        value = draft,
                        panel = panel,
                        frame = profile,
                        draftKey = draftKey,
                        token = token,
                        addToPublished = fromHostPicker
                    )
                    // Both values take the stored copy, so the editor's dirty check and later
                    // saves compare against what the repository actually holds.
                    design = stored
                    sourceDesign = stored
                    // Updates the activity field, so onSaveInstanceState carries the success
                    // through any recreation.
                    placementSession =
                        placementSession.successful()
                    setResult(RESULT_OK, result)
                    // A failed refresh does not undo the save. The user only gets a long toast
                    // saying that the settings were saved and that the display update will be
                    // retried when the app is reopened.
                    if (!WidgetUpdates.refreshAfterSave(this)) {
                        Toast
                            .makeText(
                                this,
                                "設定は保存しました。表示の更新はアプリを開き直すと再試行します。",
                                Toast.LENGTH_LONG
                            )
                            .show()
                    }
                    // Uses the value captured in onCreate. A first placement closes after saving,
                    // while editing an already placed widget keeps the screen open for more
                    // changes.
                    if (initialPlacement) finish()
                } catch (e: Exception) {
                    // A WindowSaveConflictException routes the message to SaveConflictDialog. Any
                    // other exception uses the plain dialog. In both cases the in-memory edits
                    // stay as they were.
                    conflictDetected =
                        e is WindowSaveConflictException
                    saveError = e.message
                        ?: "保存できませんでした。編集内容は残っています。"
                } finally {
                    // Runs on both success and failure, so a thrown save can never leave the
                    // buttons disabled.
                    busy = false
                }
            }
            // Drops this widget's draft and resets the editing state to the stored window, or to a
            // new template-0 design with the widget's frame when nothing is stored. It is
            // registered with the exit guard and also called by both error dialogs.
            fun discard() {
                repository.discardDraft(
                    saved = null,
                    key = draftKey
                )
                design = sourceDesign
                    ?: QuickDesign.create(0).copy(frame = profile)
                // The panel goes back to the widget's binding, or to 0 when it has none, and the
                // token is cleared, because both came from the discarded draft.
                pendingPanel =
                    repository.binding(id)?.panel ?: 0
                pendingToken = ""
            }

            // Restarts each time foreground changes. It only acts on the change to true,
            // refreshing the preview time once composition is active again.
            LaunchedEffect(foreground) {
                if (foreground) {
                    previewTime = Instant.now()
                }
            }
            val fontScale =
                LocalConfiguration.current.fontScale
            // While busy, this enabled handler takes back presses and does nothing, so no exit can
            // happen in the middle of a save.
            BackHandler(enabled = busy) {}
            // When idle, back goes through the exit guard, which may stop to ask about unsaved
            // changes before finish runs.
            BackHandler(enabled = !busy) {
                editorExitGuard.request { finish() }
            }
            KoyomiTheme {
                Surface(Modifier.fillMaxSize()) {
                    BoxWithConstraints(
                        Modifier.fillMaxSize()
                    ) {
                        // Layout class worked out from the space actually available, in dp,
                        // together with the font scale. Children read it through
                        // LocalAppWindowLayout.
                        val layout =
                            AppWindowLayout
                                .forWindow(
                                    width = maxWidth.value,
                                    height = maxHeight.value,
                                    fontScale = LocalConfiguration.current.fontScale
                                )
                        // Fills the whole box behind the centred content column, including the
                        // part beyond the content width cap.
                        PaperBackdrop(
                            modifier =
                                Modifier.matchParentSize(),
                            quiet = false
                        )
                        CompositionLocalProvider(
                            LocalAppWindowLayout provides
                                layout,
                            LocalEditorExitGuard provides
                                editorExitGuard
                        ) {
                            // Caps the content at the editor width. On a wider window the column
                            // stays centred at that width, and a narrower window uses its full
                            // width.
                            val contentWidth =
                                maxWidth.coerceAtMost(AppContentWidth.editor)
                        Column(
                            Modifier
                                .width(contentWidth)
                                .fillMaxHeight()
                                .align(
                                    Alignment
                                        .TopCenter
                                )
                                .safeDrawingPadding()
                        ) {
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(
                                        horizontal = 12.dp
                                    )
                            ) {
                                // Like the back gesture, cancel only finishes through the guard.
                                // Finishing here keeps the result as cancelled unless a save has
                                // already succeeded.
                                TextButton(
                                    onClick = {
                                        editorExitGuard.request {
                                            finish()
                                        }
                                    },
                                    enabled = !busy
                                ) {
                                    Text("キャンセル")
                                }
                            }
                            // Three mutually exclusive views are chosen here: the start offer
                            // while it is pending and a candidate exists, then the stored-window
                            // view, then the editor.
                            if (
                                offerStart &&
                                start != null
                            ) {
                                Column(
                                    Modifier
                                        .weight(1f)
                                        .verticalScroll(
                                            rememberScrollState()
                                        )
                                        .padding(18.dp),
                                    verticalArrangement =
                                        Arrangement.spacedBy(12.dp)
                                ) {
                                    Text(
                                        "この枠に置く窓を選ぶ",
                                        fontSize = 22.sp
                                    )
                                    // Names the profile's size and says whether the candidate is a
                                    // saved window or a window still being created.
                                    Text(
                                        "${
                                            profile.sizeLabel
                                        }の" + (if (
                                            start.published
                                        ) {
                                            "保存した窓"
                                        } else {
                                            "作成中の窓"
                                        }) + "があります。",
                                        fontSize = 14.sp
                                    )
                                    // Previews at the first size the host reports for this widget,
                                    // or passes null when the host reports none.
                                    WindowDesignPreview(
                                        design =
                                            start.design,
                                        now =
                                            previewTime,
                                        panel =
                                            start.panel,
                                        modifier =
                                            Modifier
                                                .fillMaxWidth()
                                                .height(180.dp),
                                        sizeSpec =
                                            repository
                                                .hostSizes(id)
                                                .firstOrNull()
                                    )
                                    PreviewTimeStatus(
                                        design =
                                            start.design
                                    )
                                    // Explains what happens next: a saved window is placed as it
                                    // is, a request made from the app can be checked first, and
                                    // any other draft is opened for adjustment.
                                    Text(
                                        if (
                                            start.published
                                        ) {
                                            "保存した内容をそのままホームに置きます。"
                                        } else {
                                            if (
                                                start
                                                    .token
                                                    .isNotBlank()
                                            ) {
                                                "アプリから追加を依頼した内容です。確認してから置けます。"
                                            } else {
                                                "この下書きから始め、表示項目を調整してから置けます。"
                                            }
                                        },
                                        fontSize = 14.sp
                                    )
                                    // A published candidate is placed at once with fromHostPicker
                                    // = true. Any other candidate is first copied into this
                                    // widget's draft slot, and only when that write succeeds is it
                                    // loaded into the editor.
                                    Button(
                                        onClick = {
                                            if (
                                                start.published
                                            ) {
                                                complete(
                                                    start.design,
                                                    start.panel,
                                                    start
                                                        .token,
                                                    true
                                                )
                                            } else {
                                                // The write is wrapped so that a storage failure
                                                // shows in the plain error dialog instead of
                                                // crashing the activity.
                                                runCatching {
                                                    repository.savePlacementDraft(
                                                        start,
                                                        draftKey
                                                    )
                                                }.onSuccess {
                                                    design =
                                                        start.design
                                                    pendingPanel =
                                                        start.panel
                                                    pendingToken =
                                                        start
                                                            .token
                                                    // Clearing both offers, and with no sourceDesign
                                                    // yet, makes the next composition show the
                                                    // stored-window view if the repository knows this
                                                    // design's id, and the editor otherwise.
                                                    offerStart =
                                                        false
                                                    offerBlank =
                                                        false
                                                    // Rebuilds the editor so it starts from start.design
                                                    // rather than from any earlier internal state.
                                                    reloadKey++
                                                }.onFailure {
                                                    saveError =
                                                        it.message
                                                            ?: "作成中の窓を開けませんでした。もう一度お試しください。"
                                                }
                                            }
                                        },
                                        enabled = !busy,
                                        modifier =
                                            Modifier
                                                .fillMaxWidth()
                                    ) {
                                        Text(
                                            when {
                                                busy ->
                                                    "配置しています…"

                                                // For a published candidate, the label comes from
                                                // windowPlaceLabel with the design and its panel.
                                                start
                                                    .published ->
                                                    windowPlaceLabel(
                                                        start
                                                            .design,
                                                        start
                                                            .panel
                                                    )

                                                else ->
                                                    "作成中の窓を使う"
                                            }
                                        )
                                    }
                                    // Leaves design as the working design built in onCreate, which
                                    // for a new widget is the template-0 design. The editor then
                                    // opens with templates offered.
                                    OutlinedButton(
                                        onClick = {
                                            offerStart =
                                                false
                                            offerBlank =
                                                true
                                            reloadKey++
                                        },
                                        enabled = !busy,
                                        modifier =
                                            Modifier
                                                .fillMaxWidth()
                                    ) {
                                        Text("新しく作る")
                                    }
                                }
                            } else if (
                                storedDesign != null
                            ) {
                                // A fresh identity object for each entry into this view. It is the
                                // key under which the guard entry is registered and later removed.
                                val formKey = remember { Any() }
                                // Keeps the current "changed" result in a holder, so the lambda
                                // registered once below always reads the latest comparison without
                                // being registered again.
                                val currentDirty =
                                    rememberUpdatedState(
                                        EditorPresentation.changed(
                                            design,
                                            storedDesign
                                        )
                                    )
                                // Registers the dirty check and discard with the guard while this
                                // view is shown, registering again if storedDesign changes. The
                                // entry is removed when the view leaves composition.
                                DisposableEffect(
                                    formKey,
                                    storedDesign
                                ) {
                                    editorExitGuard.register(
                                        formKey,
                                        {
                                            currentDirty.value
                                        },
                                        ::discard
                                    )
                                    onDispose {
                                        editorExitGuard.unregister(
                                            formKey
                                        )
                                    }
                                }
                                Column(
                                    Modifier
                                        .weight(1f)
                                        .verticalScroll(
                                            rememberScrollState()
                                        )
                                        .padding(18.dp),
                                    verticalArrangement =
                                        Arrangement.spacedBy(12.dp)
                                ) {
                                    // A design with more than one panel gets a heading about
                                    // placing the next part of its set, rather than a saved
                                    // window.
                                    Text(
                                        if (
                                            storedDesign
                                                .panelCount > 1
                                        ) {
                                            "この組の続きを置く"
                                        } else {
                                            "保存した窓を置く"
                                        },
                                        fontSize = 22.sp
                                    )
                                    // Shows the stored design at the pending panel, so a design
                                    // with several panels previews the panel that will be placed.
                                    WindowDesignPreview(
                                        design =
                                            storedDesign,
                                        now =
                                            previewTime,
                                        panel =
                                            pendingPanel,
                                        modifier =
                                            Modifier
                                                .fillMaxWidth()
                                                .height(180.dp),
                                        sizeSpec =
                                            repository
                                                .hostSizes(id)
                                                .firstOrNull()
                                    )
                                    PreviewTimeStatus(
                                        design =
                                            storedDesign
                                    )
                                    Text(
                                        "保存した内容をそのままホームに置きます。",
                                        fontSize = 14.sp
                                    )
                                    // Panel and token are read at click time and captured, so the
                                    // deferred guard action uses those values even if state
                                    // changes before the guard runs it.
                                    Button(
                                        onClick = {
                                            val panel = pendingPanel
                                            val token = pendingToken
                                            editorExitGuard.request {
                                                complete(
                                                    draft =
                                                        storedDesign,
                                                    panel =
                                                        panel,
                                                    token =
                                                        token,
                                                    fromHostPicker =
                                                        true
                                                )
                                            }
                                        },
                                        enabled = !busy,
                                        modifier =
                                            Modifier
                                                .fillMaxWidth()
                                    ) {
                                        Text(
                                            if (busy) {
                                                "配置しています…"
                                            } else {
                                                windowPlaceLabel(
                                                    storedDesign,
                                                    pendingPanel
                                                )
                                            }
                                        )
                                    }
                                    // Throws away the draft and starts over from a new template.
                                    // Setting offerBlank makes storedDesign null, and the bumped
                                    // reloadKey rebuilds the editor from the reset design.
                                    OutlinedButton(
                                        onClick = {
                                            editorExitGuard.request {
                                                repository.clearDraft(
                                                    draftKey
                                                )
                                                design =
                                                    QuickDesign.create(0)
                                                        .copy(frame = profile)
                                                pendingPanel = 0
                                                pendingToken = ""
                                                offerBlank =
                                                    true
                                                reloadKey++
                                            }
                                        },
                                        enabled = !busy,
                                        modifier =
                                            Modifier
                                                .fillMaxWidth()
                                    ) {
                                        Text(
                                            "作成中の編集を破棄して、別の内容で新しく作る"
                                        )
                                    }
                                }
                            } else {
                                // Everything in this block is created again when reloadKey
                                // changes, so QuickDesigner takes the current design as its new
                                // starting draft.
                                key(reloadKey) {
                                    val initialDesign =
                                        design
                                    val hostSizes =
                                        repository
                                            .hostSizes(id)
                                    val panel =
                                        pendingPanel
                                    // Computed when the block composes. It tells the editor
                                    // whether there is anything to discard: a stored window or a
                                    // draft in the repository.
                                    val hasWorkingDraft =
                                        sourceDesign != null ||
                                            repository.draft(draftKey) !=
                                                null
                                    val originalDesign =
                                        sourceDesign
                                    // Every edit is mirrored into design and written straight to
                                    // the draft slot, so the work survives the activity being
                                    // closed or killed.
                                    QuickDesigner(
                                        draft =
                                            initialDesign,
                                        onChange = { next ->
                                            design = next
                                            repository.saveDraft(
                                                next,
                                                draftKey
                                            )
                                        },
                                        now =
                                            previewTime,
                                        status =
                                            if (
                                                initialPlacement
                                            ) {
                                                "ホームに置く"
                                            } else {
                                                "保存"
                                            },
                                        onSave = {
                                            val source =
                                                sourceDesign
                                            if (
                                                initialPlacement ||
                                                source ==
                                                    null ||
                                                EditorPresentation.changed(
                                                    design,
                                                    source
                                                )
                                            ) {
                                                // Saves only on a first placement, when nothing is
                                                // stored yet, or when the design differs from the
                                                // stored copy. Saving an unchanged, already placed
                                                // widget is a no-op.
                                                complete(
                                                    draft =
                                                        design,
                                                    panel =
                                                        pendingPanel,
                                                    token =
                                                        pendingToken
                                                )
                                            }
                                        },
                                        modifier =
                                            Modifier
                                                .weight(1f),
                                        showCancel =
                                            true,
                                        busy =
                                            busy,
                                        hostSizes =
                                            hostSizes,
                                        showTemplates =
                                            offerBlank,
                                        canDiscard =
                                            hasWorkingDraft,
                                        panel = panel,
                                        baseDesign =
                                            originalDesign,
                                        initialPlacement =
                                            initialPlacement,
                                        onDiscard = ::discard,
                                        frameLocked = true
                                    )
                                }
                            }
                        }
                        }
                    }
                }
                // Shows the guard's prompt when an exit request meets unsaved changes. It sits
                // outside the Surface so it is not bound by the layout.
                UnsavedChangesDialog(editorExitGuard)
                // The order matters: a conflict must be checked before the generic branch, because
                // both branches need a non-blank error.
                when {
                    saveError.isNotBlank() &&
                        conflictDetected -> {
                        // Offers three ways out of a revision conflict: overwrite the newer stored
                        // copy, keep the edits as a separate window, or drop the edits and leave.
                        SaveConflictDialog(
                            message = saveError,
                            onContinue = {
                                saveError = ""
                                // Saving over the original replaces the newer stored revision.
                                complete(
                                    draft =
                                        design.copy(revision = repository.get(design.id)?.revision ?: 0L),
                                    panel =
                                        pendingPanel,
                                    token =
                                        pendingToken
                                )
                            },
                            onSaveAsNew = {
                                runCatching {
                                    // Saves the edits as a new window. On success, it opens the
                                    // main screen on the saved-windows list with the new id and
                                    // closes this activity, leaving the widget result as it
                                    // stands.
                                    repository.saveAsNew(
                                        value = design,
                                        draftKey = draftKey
                                    )
                                }.onSuccess { saved ->
                                    startActivity(
                                        Intent(
                                            this,
                                            MainActivity::class.java
                                        )
                                            .putExtra(
                                                "show_saved_windows",
                                                true
                                            )
                                            .putExtra(
                                                "saved_window_id",
                                                saved.id
                                            )
                                            .addFlags(
                                                Intent
                                                    .FLAG_ACTIVITY_CLEAR_TOP
                                            )
                                    )
                                    // Ends configuration. Unless an earlier save succeeded, the
                                    // host still receives RESULT_CANCELED.
                                    finish()
                                }.onFailure {
                                    // conflictDetected is still true, so the conflict dialog stays
                                    // open showing the new message.
                                    saveError =
                                        it.message
                                            ?: "別の窓として保存できませんでした。"
                                }
                            },
                            onDiscard = {
                                runCatching { discard() }
                                    .onSuccess { finish() }
                                    .onFailure {
                                        // A failure with no message sets saveError to empty, which
                                        // closes the dialog without finishing.
                                        saveError =
                                            it.message
                                                .orEmpty()
                                    }
                            }
                        )
                    }

                    // Handles every other save or draft error. The user can keep editing, which
                    // only clears the error, or discard the draft and close.
                    saveError.isNotBlank() ->
                        AlertDialog(
                            onDismissRequest = {
                                saveError = ""
                            },
                            confirmButton = {
                                TextButton(
                                    onClick = {
                                        saveError = ""
                                    }
                                ) {
                                    Text("編集を続ける")
                                }
                            },
                            dismissButton = {
                                TextButton(
                                    onClick = {
                                        runCatching {
                                            // Discard and finish run in that order, so the draft
                                            // is gone before the activity ends. If the discard
                                            // fails, the activity stays open and shows the new
                                            // error.
                                            discard()
                                        }
                                            .onSuccess {
                                                finish()
                                            }
                                            .onFailure {
                                                saveError =
                                                    it.message
                                                        .orEmpty()
                                            }
                                    }
                                ) {
                                    Text("編集途中を破棄")
                                }
                            },
                            title = { Text("保存できません") },
                            text = { Text(saveError) }
                        )
                }
            }
        }
    }

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. Both sides must use
     * the same strings.
     */
    private companion object {
        const val KEY_INITIAL_PLACEMENT =
            "initial_placement"
        const val KEY_PLACEMENT_SUCCEEDED =
            "placement_succeeded"
    }
}

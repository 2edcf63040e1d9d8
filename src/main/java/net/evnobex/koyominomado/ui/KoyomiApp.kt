/*
 * Builds the app's root screen and the two helpers its callbacks rest on. KoyomiApp keeps
 * navigation as saved state: one tab id picks the page in a single when, and a selected id picks
 * between the readings list, a calendar article and an entry. Bookmarks and the window store are
 * watched through SharedPreferences listeners, so changes made elsewhere reach the screens, and a
 * counter bumped by the store's listener re-reads the placed widgets. koyomiAppOpenDraft stores a
 * draft, resets the studio and switches to it behind the exit guard, and koyomiAppFavorite writes
 * a bookmark toggle back into the state.
 */
package net.evnobex.koyominomado.ui

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.SharedPreferences
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import java.time.Instant
import net.evnobex.koyominomado.WidgetConfigureActivity
import net.evnobex.koyominomado.data.CalendarArticles
import net.evnobex.koyominomado.data.Content
import net.evnobex.koyominomado.data.Entry
import net.evnobex.koyominomado.data.Preferences
import net.evnobex.koyominomado.data.japanZone
import net.evnobex.koyominomado.design.WindowDesign
import net.evnobex.koyominomado.design.WindowRepository
import net.evnobex.koyominomado.widget.WindowProviders

/**
 * The destinations in the navigation; the root's tab holds a destination's id.
 */
private val TodayDestination = AppDestination(3, "今日", Mark.WINDOW)
private val ReadingsDestination = AppDestination(1, "知る", Mark.BOOK)
private val StudioDestination = AppDestination(2, "つくる", Mark.TUNE)
/**
 * List order is the order of the rail and bar items; Today's id 3 has nothing to do with its first
 * place.
 */
private val destinations = listOf(TodayDestination, ReadingsDestination, StudioDestination)

/**
 * Tab ids of the pages outside the navigation: the window a widget's tap opens, the privacy and
 * about pages the readings link to, and the collection Today links to.
 */
private const val WINDOW_DETAIL = 10
/**
 * These ids 10 to 13 stay apart from the destination ids 1 to 3, since one when dispatches on all
 * of them and an equal id would only ever reach the first matching branch.
 */
private const val PRIVACY = 11
private const val ABOUT = 12
private const val COLLECTION = 13

/**
 * The app's root: Today, the readings and the studio under one navigation, the collection Today
 * links to, the privacy and about pages, and the window detail.
 *
 * A valid [widgetId] opens the detail of the window on that widget; [showSavedWindows] opens the
 * studio's list with [savedWindowId] highlighted. They choose only the first page: after that the
 * saved state wins, so recreation does not open them again.
 */
@Composable
fun KoyomiApp(
    widgetId: Int = AppWidgetManager.INVALID_APPWIDGET_ID,
    showSavedWindows: Boolean = false,
    savedWindowId: String = "",
) {
    val context = LocalContext.current
    // Remembered without keys, so one Preferences and one WindowRepository serve the root while it
    // stays composed, and the listeners below attach to these instances.
    val prefs = remember { Preferences(context) }
    val repository = remember { WindowRepository(context) }
    // The same guard reaches every page through LocalEditorExitGuard and the dialog at the bottom.
    val exitGuard = remember { EditorExitGuard() }
    // Only the first composition reads widgetId and showSavedWindows; a valid widget id is tested
    // first, so with both set the root opens WINDOW_DETAIL.
    val tab = rememberSaveable {
        mutableIntStateOf(
            when {
                widgetId != AppWidgetManager.INVALID_APPWIDGET_ID -> WINDOW_DETAIL
                showSavedWindows -> StudioDestination.id
                else -> TodayDestination.id
            }
        )
    }
    // Id of the open reading on the Readings tab, looked up as a calendar article and then as an
    // entry; null, or an id matching neither, shows the list.
    val selected = rememberSaveable { mutableStateOf<String?>(null) }
    // Page 0 is the studio's editor, page 2 its list of saved windows.
    val studioPage = rememberSaveable { mutableIntStateOf(if (showSavedWindows) 2 else 0) }
    // Bumped each time a draft is opened and handed to the studio as its session.
    val studioSession = rememberSaveable { mutableIntStateOf(0) }
    // Set by the studio through onEditingChanged; while true on the studio tab the navigation is
    // hidden.
    val studioEditing = rememberSaveable { mutableStateOf(false) }
    // Plain remember: after recreation the set is read from Preferences again rather than
    // restored.
    val favorites = remember { mutableStateOf(prefs.favorites()) }
    // Cleared once the studio reports it shown, so the highlight appears once; being saved, it
    // survives recreation until then.
    var savedWindow by rememberSaveable { mutableStateOf(if (showSavedWindows) savedWindowId else "") }
    // One instant shared by all pages so they agree on the moment; between resumes it does not
    // advance.
    var now by remember { mutableStateOf(Instant.now()) }
    // Coming back to the app moves the screens to the present moment.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { now = Instant.now() }
    // Held at the root so the readings list keeps its scroll while an article or another tab
    // replaces it.
    val readingsState = rememberLazyListState()
    // Bookmarks toggled elsewhere (the article dialog writes Preferences itself) reach the set
    // the screens show.
    DisposableEffect(prefs) {
        // The changed key is ignored: any change re-reads the whole set.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            favorites.value = prefs.favorites()
        }
        prefs.listen(listener)
        // The returned result's dispose runs when the root leaves composition or prefs changes;
        // DisposableEffect needs it as the block's last value.
        PreferenceListenerDisposable(prefs, listener)
    }
    // Every change to the window store re-reads the placed widgets, since placing one records it
    // there.
    val storeVersion = remember { mutableIntStateOf(0) }
    // Same pattern as the bookmarks, but the listener only counts changes and whatever is keyed on
    // the count recomputes.
    DisposableEffect(repository) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            storeVersion.intValue += 1
        }
        repository.listen(listener)
        RepositoryListenerDisposable(repository, listener)
    }
    // Keyed on the count, so a store change taking it from 4 to 5 re-reads the ids; with no change
    // the list stays cached.
    val widgets = remember(storeVersion.intValue) { WindowProviders.ids(context).toList() }
    // Remembered without keys, holding the same states koyomiAppOpenDraft takes; these state
    // objects stay the same across recompositions, so nothing goes stale.
    val openDraft = remember { DraftOpener(exitGuard, repository, selected, studioPage, studioSession, studioEditing, tab) }
    // Holds the same prefs and state koyomiAppFavorite takes, and is handed to the screens as
    // their bookmark toggle.
    val toggle = remember { FavoriteHandler(prefs, favorites) }

    // A placed widget's window is edited in the configure screen.
    fun edit(widget: Int) {
        // Only starts the configure screen; nothing here waits for a result.
        context.startActivity(
            Intent(context, WidgetConfigureActivity::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)
        )
    }

    // Back closes the open reading only on Readings with something selected; otherwise this
    // handler is disabled and back passes through.
    BackHandler(enabled = tab.intValue == ReadingsDestination.id && selected.value != null) {
        selected.value = null
    }

    KoyomiTheme {
        Surface(Modifier.fillMaxSize()) {
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // Recomputed from the box's size in dp and the font scale whenever they change, as
                // on rotation, and it decides rail against bar.
                val layout = AppWindowLayout.forWindow(maxWidth.value, maxHeight.value, LocalConfiguration.current.fontScale)
                // Drawn first, so it lies under the pages.
                PaperBackdrop(Modifier.matchParentSize())
                // Every page below reads the layout and the guard from these locals rather than
                // from parameters.
                CompositionLocalProvider(
                    LocalAppWindowLayout provides layout,
                    LocalEditorExitGuard provides exitGuard,
                ) {
                    // While a window is being edited in the studio the editor gets the whole
                    // screen.
                    val navigation = !(tab.intValue == StudioDestination.id && studioEditing.value)
                    // Leaving a destination goes through the guard, which asks about unsaved
                    // edits first.
                    val go = { destination: AppDestination -> exitGuard.request { tab.intValue = destination.id } }
                    // With navigation shown, exactly one of rail and bar appears: the rail left of
                    // the page when sideNavigation is true, the bar under it otherwise.
                    Row(Modifier.fillMaxSize()) {
                        if (navigation && layout.sideNavigation) {
                            NavigationRail(Modifier.width(layout.navigationWidth.dp), containerColor = Color.Transparent) {
                                destinations.forEach { destination ->
                                    NavigationRailItem(
                                        tab.intValue == destination.id,
                                        { go(destination) },
                                        { LineIcon(destination.icon) },
                                        label = { Text(destination.label) },
                                    )
                                }
                            }
                        }
                        Column(Modifier.weight(1f).fillMaxHeight()) {
                            // The studio gets its own width cap; every other page uses the reading
                            // width.
                            val contentWidth = if (tab.intValue == StudioDestination.id) AppContentWidth.studio else AppContentWidth.reading
                            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
                                // The page fills the space up to that cap and is centred by the
                                // outer box.
                                Box(Modifier.widthIn(max = contentWidth).fillMaxSize()) {
                                    // Jumps made from inside the pages set the tab directly and
                                    // skip the guard; only the navigation items go through it. A
                                    // tab id with no branch shows an empty page.
                                    when (tab.intValue) {
                                        ReadingsDestination.id -> {
                                            val article = selected.value?.let(CalendarArticles::find)
                                            val entry = selected.value?.let(Content::find)
                                            // The article is tested first, so an id found in both
                                            // places opens the article; the list gets today's date
                                            // in the Japan zone, not the device's.
                                            when {
                                                // Back clears the selection and links to other
                                                // articles replace it, so moving between articles
                                                // stays on this tab.
                                                article != null -> CalendarDetailScreen(
                                                    article,
                                                    now,
                                                    favorites.value,
                                                    toggle,
                                                    { selected.value = null },
                                                    { selected.value = it },
                                                    openDraft,
                                                )
                                                // Back from an entry also clears the selection,
                                                // returning to the list at its kept scroll.
                                                entry != null -> EntryDetail(entry, favorites.value, toggle) { selected.value = null }
                                                else -> ReadingsScreen(
                                                    now.atZone(japanZone).toLocalDate(),
                                                    favorites.value,
                                                    readingsState,
                                                    { selected.value = it },
                                                    { tab.intValue = ABOUT },
                                                    { tab.intValue = PRIVACY },
                                                )
                                            }
                                        }
                                        // Leaving the studio lands on Readings, not Today; pinning
                                        // goes straight to pinWindow with the app's context.
                                        StudioDestination.id -> StructuredStudio(
                                            now = now,
                                            widgets = widgets,
                                            session = studioSession.intValue,
                                            page = studioPage.intValue,
                                            setPage = { studioPage.intValue = it },
                                            onPin = { design, panel -> pinWindow(context, design, panel) },
                                            onEdit = ::edit,
                                            leave = { tab.intValue = ReadingsDestination.id },
                                            onEditingChanged = { studioEditing.value = it },
                                            savedWindowId = savedWindow,
                                            onSavedWindowShown = { savedWindow = "" },
                                        )
                                        // Shows the window of the widget passed in; its back goes
                                        // to Readings.
                                        WINDOW_DETAIL -> StructuredWindowDetail(
                                            widgetId,
                                            now,
                                            { tab.intValue = ReadingsDestination.id },
                                            ::edit,
                                            openDraft,
                                        )
                                        // The placed-widget notice is re-checked on each store
                                        // change; a reading link sets the selection before the
                                        // tab, so the article opens directly on Readings.
                                        TodayDestination.id -> TodayScreen(
                                            now,
                                            remember(storeVersion.intValue) { repository.placed() != -1 },
                                            repository::dismissPlaced,
                                            { selected.value = it; tab.intValue = ReadingsDestination.id },
                                            { tab.intValue = COLLECTION },
                                            { tab.intValue = PRIVACY },
                                            openDraft,
                                        )
                                        // The collection returns to Today, the page that links to
                                        // it.
                                        COLLECTION -> CollectionScreen(now, favorites.value, toggle, openDraft) { tab.intValue = TodayDestination.id }
                                        // Privacy and about both return to Readings, even when
                                        // Today opened privacy.
                                        PRIVACY -> PrivacyScreen { tab.intValue = ReadingsDestination.id }
                                        ABOUT -> AboutScreen(now) { tab.intValue = ReadingsDestination.id }
                                    }
                                }
                            }
                            // Same items as the rail, placed under the page when the layout has no
                            // side navigation.
                            if (navigation && !layout.sideNavigation) {
                                NavigationBar(containerColor = Color.Transparent) {
                                    destinations.forEach { destination ->
                                        NavigationBarItem(
                                            tab.intValue == destination.id,
                                            { go(destination) },
                                            { LineIcon(destination.icon) },
                                            label = { Text(destination.label) },
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                // Composed after the navigation row inside the same box, so it is present on every
                // page and drawn over it.
                UnsavedChangesDialog(exitGuard)
            }
        }
    }
}

/**
 * A seasonal or colour entry opened from the readings: its title and text, with its bookmark.
 */
@Composable
private fun EntryDetail(entry: Entry, saved: Set<String>, toggle: (String) -> Unit, back: () -> Unit) =
    ReadingDetail(entry.id, saved, toggle, back) {
        Text(entry.title, fontSize = 28.sp, fontFamily = FontFamily.Serif)
        Text(entry.body, fontSize = 16.sp, lineHeight = 29.sp)
    }

/**
 * Opens [design] as the new window's draft in the studio's editor. The guard asks first when the
 * stored draft has changes that would be lost; cancelling leaves everything as it was.
 */
internal fun koyomiAppOpenDraft(
    exitGuard: EditorExitGuard,
    repository: WindowRepository,
    selected: MutableState<String?>,
    studioPage: MutableIntState,
    studioSession: MutableIntState,
    studioEditing: MutableState<Boolean>,
    tab: MutableIntState,
    design: WindowDesign,
) {
    // The stored draft and the states change only inside the guard's last lambda.
    exitGuard.requestDraftReplacement(repository, {}) {
        // Stored before the session is bumped, so the studio's reload finds this draft.
        repository.startDraft(design)
        // Closing any open reading means Readings shows its list when next visited.
        selected.value = null
        // Opens the editor page rather than the saved-window list.
        studioPage.intValue = 0
        // A new session makes the studio load the draft just stored instead of its templates.
        studioSession.intValue += 1
        // Navigation stays visible until the studio reports editing again.
        studioEditing.value = false
        // The tab switch comes last, after every state the studio reads is set.
        tab.intValue = StudioDestination.id
    }
}

/**
 * Toggles [id] in the stored bookmarks; the state then holds the stored set.
 */
internal fun koyomiAppFavorite(prefs: Preferences, favorites: MutableState<Set<String>>, id: String) {
    // Assigning a new set, rather than changing the old one, is what makes the screens reading
    // favorites.value recompose.
    favorites.value = prefs.toggleFavorite(id)
}

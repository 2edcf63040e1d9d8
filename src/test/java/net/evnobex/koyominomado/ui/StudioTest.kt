/*
 * Drives the studio's saved-window jobs through MainActivity and checks each outcome in
 * WindowRepository rather than only on screen. Most tests first store a window with seed(), open
 * the studio list with openList(), act on semantics nodes found by text or content description,
 * and then read storage back through a fresh repository on the application context. The widget
 * tests prepare Robolectric's AppWidgetManager shadow first, either binding an id or switching pin
 * support on or off. They idle the main looper after placing, so that posted callbacks run before
 * the bindings are read.
 */
package net.evnobex.koyominomado.ui

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import net.evnobex.koyominomado.MainActivity
import net.evnobex.koyominomado.R
import net.evnobex.koyominomado.WidgetConfigureActivity
import net.evnobex.koyominomado.design.DesignExamples
import net.evnobex.koyominomado.design.TemplateFamilies
import net.evnobex.koyominomado.design.WindowDesign
import net.evnobex.koyominomado.design.WindowRepository
import net.evnobex.koyominomado.widget.WindowProviders
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The studio's saved-window jobs, driven through MainActivity's "つくる" destination. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Tall enough for the whole editor; the width stays at the default, since a wider qualifier keeps
// Compose dialogs from idling under Robolectric (robolectric/robolectric#8460).
@Config(qualifiers = "h1600dp")
class StudioTest {
    /**
     * An empty compose rule starts no activity, so every test must launch MainActivity itself,
     * through openList() or ActivityScenario.launch, before it looks up any node.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A getter, so each use builds a new WindowRepository on the application context instead of
     * sharing one instance across the test.
     */
    private val repository get() = WindowRepository(context)

    /**
     * Stores the first example with expected revision 0L. The first edit test expects revision 2
     * after one save from the editor, so this seeded window is taken to sit at revision 1.
     */
    private fun seed(): WindowDesign = repository.save(DesignExamples.create(0), 0L)

    /** Starts the launcher activity and opens the studio's list of saved windows. */
    private fun openList(): ActivityScenario<MainActivity> {
        // The activity is launched before any node lookup. "つくる" must be tapped before "一覧",
        // because the list is reached inside that destination.
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("つくる").performClick()
        rule.onNodeWithText("一覧").performClick()
        // The list takes the editor's place; wait for its heading before acting on it.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("自分の窓").fetchSemanticsNodes().isNotEmpty() }
        return scenario
    }

    /**
     * Limits a match to text inside a dialog, for labels such as "保存", "削除" and "閉じる" that can
     * also appear on the screen behind the dialog.
     */
    private fun inDialog(text: String) = hasText(text) and hasAnyAncestor(isDialog())

    @Test
    fun aSavedWindowOpensInTheEditorAndAChangeSaves() {
        val saved = seed()
        openList()
        rule.onNodeWithContentDescription("編集する：${saved.title}").performClick()
        // Toggling the first toggleable control makes the editor hold a change, so the following
        // save writes a new revision.
        rule.onAllNodes(isToggleable()).onFirst().performClick()
        rule.onNodeWithText("保存").performClick()
        assertEquals(2L, repository.get(saved.id)!!.revision)
    }

    @Test
    fun aConflictingSaveCanSaveOverTheOriginal() {
        val saved = seed()
        openList()
        rule.onNodeWithContentDescription("編集する：${saved.title}").performClick()
        rule.onAllNodes(isToggleable()).onFirst().performClick()
        // The draft is read while the editor still holds the toggled change, so it captures what
        // the editor will write.
        val edit = repository.draft()!!
        // Renames the stored window using the revision the editor opened with. This moves the
        // stored revision past the editor's, so the editor's save that follows meets a conflict.
        val between = repository.save(saved.copy(name = "ほかの編集"), saved.revision)
        rule.onNodeWithText("保存").performClick()
        rule.onNodeWithText("元の窓のまま保存").performClick()
        // Only the editor's draft survives, one revision past the intervening save. If that save
        // stood at 2, the result is at 3, and the name "ほかの編集" is gone.
        assertEquals(listOf(edit.copy(revision = between.revision + 1)), repository.savedWindows())
    }

    /** The detailed editors reached from the studio's editor change the window that is saved. */
    @Test
    fun aDetailedEditIsSavedWithTheWindow() {
        val saved = seed()
        openList()
        rule.onNodeWithContentDescription("編集する：${saved.title}").performClick()
        // The editor scrolls, so the link to the detailed editor is brought into view before it is
        // tapped.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("配置や書体を細かく編集"))
        rule.onNodeWithText("配置や書体を細かく編集").performClick()
        rule.onNodeWithText("領域の一覧").performClick()
        rule.onNodeWithText("絵の領域").performClick()
        // The first "調整" in the picture region opens the element that the assertion below reads as
        // "flower".
        rule.onAllNodesWithText("調整").onFirst().performClick()
        rule.onNodeWithText("右").performScrollTo().performClick()
        rule.onNode(inDialog("閉じる")).performClick()
        // The dialog is closed and the detailed editor left before saving, so the save comes from
        // the studio's own editor.
        rule.onNodeWithText("‹ 戻る").performClick()
        rule.onNodeWithText("保存").performClick()
        val flower = repository.get(saved.id)!!.allElements().first { it.id == "flower" }
        // Placing the element on the right sets x to one minus its width in the box's fractional
        // units. For example, a width of 0.4 gives an x of 0.6.
        assertEquals(1f - flower.box.width, flower.box.x, 0.001f)
    }

    @Test
    fun newAndCopyEachAddAWindowToTheList() {
        val saved = seed()
        openList()
        // The button is matched by its exact label, written here as escapes. The first template
        // family then opens a new window in the editor.
        rule.onNodeWithText("\u65B0\u3057\u3044\u7A93\u3092\u3064\u304F\u308B").performClick()
        rule.onNodeWithText(TemplateFamilies.all.first().name).performClick()
        rule.onNodeWithText("保存").performClick()
        // Two windows: the seeded one and the new one just saved.
        assertEquals(2, repository.savedWindows().size)
        rule.onNodeWithText("一覧").performClick()
        // onFirst picks the first match if more than one list entry carries the copy description.
        rule.onAllNodesWithContentDescription("${saved.title}を複製する。").onFirst().performClick()
        rule.onNodeWithText("保存").performClick()
        assertEquals(3, repository.savedWindows().size)
    }

    @Test
    fun discardingANewWindowReturnsToTheTemplates() {
        openList()
        rule.onNodeWithText("\u65B0\u3057\u3044\u7A93\u3092\u3064\u304F\u308B").performClick()
        rule.onNodeWithText(TemplateFamilies.all.first().name).performClick()
        // A change is made first so that "破棄" throws away unsaved work. The template filter screen
        // is then shown again.
        rule.onAllNodes(isToggleable()).onFirst().performClick()
        rule.onNodeWithText("破棄").performClick()
        rule.onNodeWithText("お手本を絞り込む").assertExists()
    }

    @Test
    fun renameAndDeleteChangeTheList() {
        val saved = seed()
        openList()
        rule.onNodeWithContentDescription("${saved.title}の名前を変更する。").performClick()
        // The rename dialog holds the only text field on screen.
        rule.onNode(hasSetTextAction()).performTextReplacement("朝の窓")
        rule.onNode(inDialog("保存")).performClick()
        assertEquals(listOf("朝の窓"), repository.savedWindows().map { it.name })
        rule.onNodeWithContentDescription("朝の窓を削除する。").performClick()
        rule.onNode(inDialog("削除")).performClick()
        assertEquals(emptyList<WindowDesign>(), repository.savedWindows())
    }

    @Test
    fun aPlacedWindowCannotBeDeletedAndIsEditedThroughItsWidget() {
        val saved = seed()
        val manager = AppWidgetManager.getInstance(context)
        // Binds widget id 41 to the provider for the window's frame. completeConfiguration then
        // records the window as placed on that id.
        shadowOf(manager).bindAppWidgetId(41, WindowProviders.component(context, saved.frame))
        repository.completeConfiguration(41, saved, 0, saved.frame, "edit.41")
        val scenario = openList()
        // The delete control stays in the list but is disabled, and its description gives the
        // reason.
        rule.onNodeWithContentDescription("${saved.title}はホームに配置中のため削除できません。").assertIsNotEnabled()
        // The repository refuses the deletion on its own too, so the rule holds even without the
        // disabled button.
        assertThrows(IllegalStateException::class.java) { repository.deleteWindow(saved.id, repository.get(saved.id)!!.revision) }
        rule.onNodeWithContentDescription("編集する：${saved.title}").performClick()
        // Editing a placed window starts WidgetConfigureActivity for widget 41, which is read back
        // from the activity's started intents.
        scenario.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(WidgetConfigureActivity::class.java.name, started.component!!.className)
            assertEquals(41, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        }
    }

    @Test
    fun placingAsksTheHostToPinAndTheCompletedPinBindsTheWindow() {
        val manager = AppWidgetManager.getInstance(context)
        // With pinning supported, "配置する" asks the shadow host to pin a widget.
        shadowOf(manager).setRequestPinAppWidgetSupported(true)
        val saved = seed()
        openList()
        rule.onNodeWithContentDescription("配置する：${saved.title}").performClick()
        // Idling the main looper lets the pin complete and the app's callback bind the new widget
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        // The host added one widget of the window's frame; its callback bound the window to it.
        val widget = manager.getAppWidgetIds(WindowProviders.component(context, saved.frame)).single()
        assertEquals(saved.id, repository.binding(widget)!!.designId)
        // With every panel placed, placing again pins a copy.
        rule.onNodeWithText("もう1枚置く").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The second widget is whichever id is not the first. It is bound to a different design
        // id, the copy.
        val second = manager.getAppWidgetIds(WindowProviders.component(context, saved.frame)).single { it != widget }
        assertNotEquals(saved.id, repository.binding(second)!!.designId)
    }

    @Test
    fun whereTheLauncherCannotPinTheUserIsToldAndTheConfigureScreenOffersTheWindow() {
        // With pinning unsupported, placing falls back to a toast and leaves the window for the
        // configure screen to offer.
        shadowOf(AppWidgetManager.getInstance(context)).setRequestPinAppWidgetSupported(false)
        val saved = seed()
        openList()
        rule.onNodeWithContentDescription("配置する：${saved.title}").performClick()
        assertEquals(context.getString(R.string.widget_add_manually), ShadowToast.getTextOfLatestToast())
        // manualStart for the frame returns the seeded window, which is what the configure screen
        // is expected to offer.
        assertEquals(saved.id, repository.manualStart(saved.frame)!!.design.id)
    }

    @Test
    fun aWindowMadeFromAnArticleOpensInTheEditor() {
        // Launched directly without openList, since this path starts from the readings instead of
        // the studio list.
        ActivityScenario.launch(MainActivity::class.java)
        rule.onNode(hasText("知る") and hasClickAction()).performClick()
        rule.onNodeWithText("節気の説明を読む", substring = true).performClick()
        rule.onNodeWithText("この暦をベースに窓を編集").performClick()
        rule.onNodeWithText("この窓を使う").performClick()
        // "この窓を使う" leaves a draft; its title shown in the editor and its id after saving tie the
        // screen to that draft.
        val draft = repository.draft()!!
        rule.onNodeWithText(draft.title).assertExists()
        rule.onNodeWithText("保存").performClick()
        assertEquals(listOf(draft.id), repository.savedWindows().map { it.id })
    }
}

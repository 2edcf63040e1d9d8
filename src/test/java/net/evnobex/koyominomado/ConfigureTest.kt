package net.evnobex.koyominomado

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.Intent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import net.evnobex.koyominomado.design.FrameProfile
import net.evnobex.koyominomado.design.QuickDesign
import net.evnobex.koyominomado.design.WindowDesign
import net.evnobex.koyominomado.design.WindowRepository
import net.evnobex.koyominomado.widget.WindowProviders
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The configure screen as the widget host opens it: a widget of the standard square frame is bound
 * in ShadowAppWidgetManager and WidgetConfigureActivity is started with APPWIDGET_CONFIGURE and its id.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ConfigureTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val frame = FrameProfile.SQUARE

    /** Places a widget of [frame] on the host, as the launcher does before it opens the configure screen. */
    private fun placeWidget(id: Int = 7): Int {
        val info = AppWidgetProviderInfo().apply { provider = WindowProviders.component(context, frame) }
        shadowOf(AppWidgetManager.getInstance(context)).addBoundWidget(id, info)
        return id
    }

    /** A placed widget that already shows a saved window, so the screen opens to reconfigure it. */
    private fun configuredWidget(): Int {
        val id = placeWidget()
        WindowRepository(context).completeConfiguration(id, QuickDesign.create(0).copy(frame = frame), 0, frame, "edit.$id")
        return id
    }

    private fun configure(id: Int) = ActivityScenario.launchActivityForResult<WidgetConfigureActivity>(
        Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
            .setClass(context, WidgetConfigureActivity::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id),
    )

    /** Makes an unsaved edit by flipping the first quick item's switch. */
    private fun editSomething() {
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(isToggleable())
        rule.onAllNodes(isToggleable()).onFirst().performClick()
        rule.waitForIdle()
    }

    @Test
    fun choosingATemplateAndPlacingAnswersOkAndBindsTheWidget() {
        val id = placeWidget()
        val scenario = configure(id)
        rule.onNodeWithText("季節の絵と暦をひと目で").performClick()
        rule.onNodeWithText("ホームに置く").performClick()
        rule.waitForIdle()

        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        assertEquals(id, scenario.result.resultData.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        val repository = WindowRepository(context)
        assertNotNull(repository.binding(id))
        assertEquals(frame, repository.forWidget(id)!!.frame)
    }

    @Test
    fun cancelAnswersCanceled() {
        val id = placeWidget()
        val scenario = configure(id)
        rule.onNodeWithText("キャンセル").performClick()
        rule.waitForIdle()

        assertEquals(Activity.RESULT_CANCELED, scenario.result.resultCode)
        assertEquals(id, scenario.result.resultData.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        assertNull(WindowRepository(context).binding(id))
    }

    /** Edits the widget's window while another editor saves it behind the screen's back, then presses 保存. */
    private fun staleSave(id: Int): WindowDesign {
        configure(id)
        editSomething()
        val repository = WindowRepository(context)
        val stored = repository.forWidget(id)!!
        val between = repository.save(stored.copy(name = "ほかの編集"), stored.revision)

        rule.onNodeWithText("保存").performClick()
        rule.onNodeWithText("保存の競合").assertExists()
        return between
    }

    @Test
    fun staleSaveShowsTheConflictAndSaveAsNewKeepsBothWindows() {
        val id = configuredWidget()
        val stored = staleSave(id)
        val repository = WindowRepository(context)
        rule.onNodeWithText("別の窓として保存(推奨)").performClick()
        rule.waitForIdle()

        assertEquals(2, repository.savedWindows().size)
        assertEquals("ほかの編集", repository.get(stored.id)!!.name)
        assertEquals(stored.id, repository.binding(id)!!.designId)
    }

    @Test
    fun staleSaveOverTheOriginalStoresTheEditInTheBoundWindow() {
        val id = configuredWidget()
        val between = staleSave(id)
        val repository = WindowRepository(context)
        val edit = repository.draft("edit.$id")!!
        rule.onNodeWithText("元の窓のまま保存").performClick()
        rule.waitForIdle()

        assertEquals(listOf(edit.copy(revision = between.revision + 1)), repository.savedWindows())
        assertEquals(edit.id, repository.binding(id)!!.designId)
    }

    @Test
    fun backWithUnsavedEditsAsksFirst() {
        val id = configuredWidget()
        val scenario = configure(id)
        editSomething()
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

        // The dialog's window attaches after the back press returns; wait for it rather than race it.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("変更を破棄しますか？").fetchSemanticsNodes().isNotEmpty() }
        scenario.onActivity { assertFalse(it.isFinishing) }
    }
}

/*
 * Starts MainActivity the way a placed widget's tap does and checks the window detail it opens.
 * open() binds widget 7 in AppWidgetManager's shadow to the provider for an example's frame and
 * records the configuration in WindowRepository, then calls tap(). tap() builds the intent with
 * the show_window flag, the widget id and a data URI, keeps the scenario for the @After close, and
 * waits for the loading text to go. One test calls tap() without open(), so widget 7 has no window
 * bound to it.
 */
package net.evnobex.koyominomado.ui

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import net.evnobex.koyominomado.MainActivity
import net.evnobex.koyominomado.data.SeasonCalendar
import net.evnobex.koyominomado.data.japanZone
import net.evnobex.koyominomado.design.DesignExamples
import net.evnobex.koyominomado.design.WindowRepository
import net.evnobex.koyominomado.widget.WindowProviders
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The window detail as a placed widget's tap opens it: MainActivity with show_window and the widget id. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WindowDetailTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * One id serves the shadow binding, the repository record, the intent extra and the data URI.
     */
    private val widgetId = 7
    /**
     * Set only by tap(). Every test must call tap(), directly or through open(), or close() fails
     * on the uninitialised property.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    /** Places example [index] on a widget and starts MainActivity as that widget's tap does (KoyomiWidget). */
    private fun open(index: Int) {
        val design = DesignExamples.create(index)
        shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(widgetId, WindowProviders.component(context, design.frame))
        // Records widget 7 as configured with this design, so that forWidget(7) later returns it.
        WindowRepository(context).completeConfiguration(widgetId, design, 0, design.frame, "w$widgetId")
        tap()
    }

    private fun tap() {
        val tap = Intent(context, MainActivity::class.java)
            .putExtra("show_window", true)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            .setData(Uri.parse("koyomi://window/$widgetId"))
        scenario = ActivityScenario.launch(tap)
        // Waits up to 20 seconds until no loading text remains. If the text never appears, the
        // wait ends at once.
        rule.waitUntil(20_000) { rule.onAllNodesWithText("解説を読み込んでいます…").fetchSemanticsNodes().isEmpty() }
    }

    @After
    fun close() = scenario.close()

    /**
     * Computed when the test instance is built, from the date in japanZone.
     */
    private val term = SeasonCalendar.forDate(LocalDate.now(japanZone)).term.name

    /**
     * The detail scrolls, so items further down are brought into view before they are checked.
     */
    private fun scrollTo(text: String) = rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

    @Test
    fun tapShowsTheBoundWindowWithTodaysExplanations() {
        open(0)
        rule.onNodeWithText("この窓の解説").assertExists()
        rule.onNodeWithText(DesignExamples.create(0).name).assertExists()
        // The motif is explained; today's term, whose article text is blank, is among the other items.
        rule.onNodeWithText("絵").assertExists()
        scrollTo(term)
        rule.onNodeWithText(term).assertIsDisplayed()
    }

    @Test
    fun explainedColourOpensItsArticle() {
        // Example 2 is used because the colour-article link is expected on its detail page.
        open(2)
        rule.onNodeWithText("色の記事を読む").performClick()
        rule.onNode(hasText("色の説明") and hasAnyAncestor(isDialog())).assertExists()
        // Both the heading and a "#" code must be inside the dialog, so a match on the page behind
        // does not count.
        rule.onNode(hasText("#", substring = true) and hasAnyAncestor(isDialog())).assertExists()
    }

    @Test
    fun similarWindowOpensAsANewWindowInTheEditor() {
        open(0)
        // The placed window is read before copying, so that the draft can be compared with it.
        val placed = WindowRepository(context).forWidget(widgetId)!!
        scrollTo("似た窓を作る")
        rule.onNodeWithText("似た窓を作る").performClick()
        rule.waitForIdle()
        val draft = WindowRepository(context).draft()!!
        assertNotEquals(placed.id, draft.id)
        // The copy is named after the placed window's title with "のコピー" appended, and it gets a
        // new id.
        assertEquals("${placed.title}のコピー", draft.name)
        rule.onNodeWithText("編集").assertExists()
        rule.onNodeWithText("ホームに置く").assertExists()
    }

    @Test
    fun tapFromAWidgetWithoutAWindowSaysItWasRemoved() {
        tap()
        // No window is bound to widget 7 here, so the detail shows the removal message, and going
        // back lands on Today.
        rule.onNodeWithText("この窓はホームから削除されました。").assertExists()
        rule.onNodeWithContentDescription("一覧へ戻る").performClick()
        rule.onNodeWithText("今日の暦").assertExists()
    }
}

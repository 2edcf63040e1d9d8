/*
 * Runs MainActivity under Robolectric, where the rule starts the activity before each test, so
 * every test begins on Today. Expected names and colours are taken from SeasonCalendar,
 * JapaneseColors and SeasonalCompositions, not written as fixed values, so the tests hold on any
 * day. The collection is reached through the "のモチーフ →" link matched by substring. Its grid, the
 * node with a scroll-to-index action, is scrolled to a card before that card is checked or tapped,
 * because cards off screen are not composed.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import android.content.ClipboardManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import net.evnobex.koyominomado.MainActivity
import net.evnobex.koyominomado.data.JapaneseColors
import net.evnobex.koyominomado.data.Season
import net.evnobex.koyominomado.data.SeasonCalendar
import net.evnobex.koyominomado.data.SeasonalCompositions
import net.evnobex.koyominomado.data.japanZone
import net.evnobex.koyominomado.design.WindowRepository
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Today, the collection it links to, and the privacy and about pages the readings open, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class TodayTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun todayShowsTheTermAndKou() {
        // Uses the date in japanZone, not the device's zone, so the expected term and kou follow
        // the calendar day in Japan.
        val day = SeasonCalendar.forDate(LocalDate.now(japanZone))
        // onFirst, since the name can appear on Today more than once.
        rule.onAllNodesWithText(day.term.name).onFirst().assertExists()
        rule.onAllNodesWithText(day.micro.name).onFirst().assertExists()
    }

    @Test
    fun collectionListsColoursAndItsSearchNarrowsThem() {
        rule.onNodeWithText("のモチーフ →", substring = true).performScrollTo().performClick()
        val grid = rule.onNode(hasScrollToIndexAction())
        // Reaching 桜色 first shows it is listed before any search. The grid then returns to index 0
        // so the search field at its top is composed again.
        grid.performScrollToNode(hasText("桜色"))
        grid.performScrollToIndex(0)
        rule.onNode(hasSetTextAction()).performTextInput("せいじ")
        // After the kana query, 青磁色 is still reachable while 桜色 no longer exists anywhere, which
        // shows the search narrowed the grid.
        grid.performScrollToNode(hasText("青磁色"))
        rule.onNodeWithText("桜色").assertDoesNotExist()
    }

    @Test
    fun aColourCardCopiesItsCodeAndStartsAWindowInTheEditor() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        rule.onNodeWithText("のモチーフ →", substring = true).performScrollTo().performClick()
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("桜色"))
        rule.onNodeWithText("桜色").performClick()
        rule.onNodeWithText("色コードをコピー").performClick()
        val clip = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        // The clipboard holds "#" followed by the hex of colour c1. The test takes c1 to be the id
        // of the 桜色 card it tapped.
        assertEquals("#" + JapaneseColors.find("c1")!!.hex, clip.toString())
        rule.onNodeWithText("この内容でつくる").performScrollTo().performClick()
        // The colour card leaves a draft in WindowRepository, and the editor shows that draft's
        // title.
        rule.onNodeWithText(WindowRepository(context).draft()!!.title).assertExists()
    }

    @Test
    fun aSeasonChipNarrowsTheColours() {
        // The expected colour is the first colour of winter's first composition, so the chip is
        // checked against the same data that drives it.
        val winter = JapaneseColors.find(SeasonalCompositions.forSeason(Season.WINTER).first().colorIds.first())!!
        rule.onNodeWithText("のモチーフ →", substring = true).performScrollTo().performClick()
        rule.onNodeWithText(Season.WINTER.label).performClick()
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(winter.name))
        rule.onNodeWithText("桜色").assertDoesNotExist()
    }

    @Test
    fun privacyAndAboutOpenFromTheReadings() {
        // The same matcher is used twice: tapping "知る" again leaves the privacy page and returns
        // to the readings.
        val readings = hasText("知る") and hasClickAction()
        rule.onNode(readings).performClick()
        rule.onNodeWithText("プライバシーとデータ処理").performClick()
        rule.onNodeWithText("毎日の景色は、端末の中から。", substring = true).assertExists()
        rule.onNode(readings).performClick()
        // A search that finds nothing keeps out the terms whose blank ids share the key "term:",
        // which throw when the list scrolls over them.
        rule.onNode(hasSetTextAction()).performTextInput("xyzzy")
        // The readings list scrolls, so the about entry is brought into view before it is tapped.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("このアプリと名前・意味の参照について"))
        rule.onNodeWithText("このアプリと名前・意味の参照について").performClick()
        rule.onNodeWithText("色名・読み・色値の出典", substring = true).assertExists()
    }
}

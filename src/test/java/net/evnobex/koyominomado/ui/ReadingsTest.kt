package net.evnobex.koyominomado.ui

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import net.evnobex.koyominomado.MainActivity
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The readings through MainActivity as Android starts it: search, a term's detail, bookmarks. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReadingsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    // The app starts on Today; the readings are the "知る" destination.
    @Before
    fun openReadings() {
        rule.onNode(hasText("知る") and hasClickAction()).performClick()
    }

    // A list item's button, not the search field that may hold the same text.
    private fun item(text: String): SemanticsMatcher = hasText(text) and hasClickAction() and !hasSetTextAction()

    // Scrolls the readings list to the item, so it is composed when it is there.
    private fun scrollTo(text: String) = rule.onNode(hasScrollToIndexAction()).performScrollToNode(item(text))

    // Scrolling through the whole list finds no such item.
    private fun assertNotInList(text: String) {
        // performScrollToNode throws AssertionError when no item matches after scrolling the whole
        // list.
        assertThrows(AssertionError::class.java) { scrollTo(text) }
    }

    private fun search(query: String) {
        // The list is scrolled to the top so the search field is composed before typing.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        // performTextInput appends to whatever the field already holds.
        rule.onNode(hasSetTextAction()).performTextInput(query)
    }

    // Finds the reading by its name and opens it.
    private fun open(name: String) {
        search(name)
        scrollTo(name)
        rule.onNode(item(name)).performClick()
    }

    // The step buttons sit below the article's text, so the detail scrolls to them first.
    private fun step(label: String) = rule.onNodeWithText(label).performScrollTo().performClick()

    @Test
    fun searchNarrowsTheList() {
        scrollTo("立春")
        rule.onNode(item("立春")).assertExists()
        search("春分")
        // The hint shows that a search spans every category and season.
        rule.onNodeWithText("全分類・全季節を検索", substring = true).assertExists()
        scrollTo("春分")
        rule.onNode(item("春分")).assertExists()
        assertNotInList("立春")
    }

    @Test
    fun aTermOpensAndStepsToItsNeighbours() {
        open("春分")
        rule.onNodeWithText("春分").assertExists()
        rule.onNodeWithText("← 啓蟄").assertExists()
        step("清明 →")
        rule.onNodeWithText("清明").assertExists()
        // Stepping replaces the detail; the previous term's name is no longer shown.
        rule.onNodeWithText("春分").assertDoesNotExist()
        step("← 春分")
        rule.onNodeWithText("春分").assertExists()
        rule.onNodeWithText("清明 →").assertExists()
    }

    @Test
    fun aBookmarkSurvivesRecreationAndFiltersTheList() {
        open("春分")
        rule.onNodeWithText("しおりを付ける").performClick()
        rule.onNodeWithText("しおりを外す").assertExists()
        // Recreating the activity shows the bookmark is stored, not only kept in composition.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("しおりを外す").assertExists()
        rule.onNodeWithText("‹ 戻る").performClick()
        // Clears the query left by open(), so the bookmark filter alone decides the list.
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNodeWithText("しおりのみ").performClick()
        // A bookmarked item's label ends in " · しおり".
        scrollTo("春分 · しおり")
        rule.onNode(item("春分 · しおり")).assertExists()
        assertNotInList("立春")
    }
}

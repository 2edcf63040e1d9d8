package net.evnobex.koyominomado.ui

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import java.time.Instant
import androidx.test.core.app.ApplicationProvider
import net.evnobex.koyominomado.data.Motifs
import net.evnobex.koyominomado.design.CommonDesign
import net.evnobex.koyominomado.design.DateFormat
import net.evnobex.koyominomado.design.DesignContentResolver
import net.evnobex.koyominomado.design.DesignExamples
import net.evnobex.koyominomado.design.DesignMutations
import net.evnobex.koyominomado.design.ElementKind
import net.evnobex.koyominomado.design.SourceKind
import net.evnobex.koyominomado.design.LayoutKind
import net.evnobex.koyominomado.design.Visibility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The detailed editors the quick designer opens: elements, content sources, pickers and regions. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h2400dp")
class EditingTest {
    val rule = createAndroidComposeRule<ComponentActivity>()

    /** The quick designer is hosted alone in a plain activity, which the test registers first. */
    @get:Rule val chain: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val context = ApplicationProvider.getApplicationContext<Context>()
                shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }.around(rule)
    private val at = Instant.parse("2026-03-21T03:00:00Z")
    private var design by mutableStateOf(DesignExamples.create(0))

    /** The quick designer on the window "季節の一枚", opened on its detailed editor. */
    private fun openDetailed() {
        rule.setContent { QuickDesigner(design, { design = it }, at, "保存", {}) }
        click("配置や書体を細かく編集")
    }

    /** Scrolls whichever list holds [text] to it, then taps it. */
    private fun click(text: String, index: Int = 0) {
        rule.waitForIdle()
        if (rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()) {
            // Only the designer's own list scrolls: the one holding the quick items or a region's name.
            val list = hasScrollToNodeAction() and (hasAnyDescendant(hasText("表示中")) or hasAnyDescendant(hasText("領域の名前")))
            rule.onNode(list).performScrollToNode(hasText(text))
        }
        val node = rule.onAllNodesWithText(text)[index]
        // Inside a dialog's scrolling column the node is brought into view first.
        runCatching { node.performScrollTo() }
        node.performClick()
        rule.waitForIdle()
    }

    /** In the region editor, picks the region [name] and opens the editor of its element number [index]. */
    private fun editElement(region: String, index: Int = 0) {
        click("領域の一覧")
        click(region)
        click("調整", index)
    }

    @Test
    fun aMotifPickedByHandReachesTheDesign() {
        openDetailed()
        editElement("絵の領域")
        click("自分で選ぶ")
        val shown = design.source("motif")!!.choice
        click("モチーフを選ぶ")
        val other = Motifs.all.first { it.id != shown }
        click(other.name)
        assertEquals(other.id, design.source("motif")!!.choice)
        assertEquals(other.id, DesignContentResolver.resolve(design, at).values["motif"]!!.motifId)
    }

    /**
     * A text's editor keeps its showing time under its conditions. The element editor holds text
     * fields in a dialog, which never idles under Robolectric wider than its default 320dp
     * (robolectric/robolectric#8460), so the class keeps that width.
     */
    @Test
    fun aTextsShowingTimeIsSetInItsEditor() {
        openDetailed()
        editElement("文字の領域")
        click("表示する条件・名前")
        click(Visibility.NIGHT.label)
        assertEquals(Visibility.NIGHT, design.allElements().first { it.id == "term-name" }.whenVisible)
    }

    /** A picture's editor keeps its showing time in its own section, beside its colour and opacity. */
    @Test
    fun aPicturesShowingTimeIsSetInItsEditor() {
        openDetailed()
        editElement("絵の領域")
        click("見え方・名前")
        click(Visibility.DAY.label)
        assertEquals(Visibility.DAY, design.allElements().first { it.id == "flower" }.whenVisible)
    }

    @Test
    fun regionsAreAddedAndRemoved() {
        openDetailed()
        val regions = design.root.children.size
        click("領域の一覧")
        click("絵の領域")
        click("領域を追加")
        click("行を追加")
        assertEquals(regions + 1, design.root.children.size)
        click("…")
        click("この領域を削除")
        assertEquals(regions, design.root.children.size)
        assertEquals(null, design.root.find("art"))
        click("ひとつの領域にまとめる")
        assertEquals(LayoutKind.REGION, design.root.kind)
        assertTrue(design.root.elements.any { it.id == "term-name" })
    }

    @Test
    fun elementEditsKeepSharedStylesLinkedAndMutationsKeepSourcesApart() {
        val role = design.textStyles.keys.first()
        val linked = design.editElement("date-name") { it.copy(styleRole = role, inheritRowStyle = false, fontSize = 99f) }
        val footer = linked.root.find("footer")!!
        val shown = CommonDesign.style(linked, linked.allElements().first { it.id == "date-name" }, footer)
        // A format change made on the styled element keeps the stored size and the link to the role.
        dateFormatChanged(shown, footer, { design = it }, linked, DateFormat.entries.first { it != shown.dateFormat })
        val kept = design.allElements().first { it.id == "date-name" }
        assertEquals(99f, kept.fontSize)
        assertEquals(role, kept.styleRole)
        assertNotEquals(shown.dateFormat, kept.dateFormat)
        // Leaving the role for one's own style starts from the style shown.
        roleModeChanged(shown, footer, { design = it }, linked, "custom")
        assertEquals(null to shown.fontSize, design.allElements().first { it.id == "date-name" }.let { it.styleRole to it.fontSize })

        val (added, id) = DesignMutations.add(linked, "art", ElementKind.TEXT, SourceKind.TERM)
        assertEquals(linked.sources, added.sources)
        assertEquals("term", added.allElements().first { it.id == id }.sourceId)
        val (withImage, imageId) = DesignMutations.add(linked, "art", ElementKind.IMAGE, SourceKind.IMAGE)
        assertEquals(linked.sources.size + 1, withImage.sources.size)
        assertEquals(SourceKind.IMAGE, withImage.source(withImage.allElements().first { it.id == imageId }.sourceId)!!.kind)
        val (captioned, captionId) = DesignMutations.addCaption(linked, "art", linked.allElements().first { it.id == "flower" })
        assertEquals(listOf(captionId, "flower"), captioned.root.find("art")!!.elements.map { it.id })
        val apart = DesignMutations.independentElement(linked, linked.allElements().first { it.id == "term-name" })
        val copy = apart.allElements().first { it.id == "term-name" }.sourceId
        assertNotEquals("term", copy)
        assertEquals(linked.source("term")!!.copy(id = copy), apart.source(copy))
        assertTrue(apart.allElements().filter { it.id != "term-name" && it.sourceId == "term" }.isNotEmpty())
    }
}

package net.evnobex.koyominomado.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import java.io.ByteArrayOutputStream
import net.evnobex.koyominomado.data.JapaneseColors
import net.evnobex.koyominomado.data.SeasonCalendar
import net.evnobex.koyominomado.data.japanZone
import net.evnobex.koyominomado.design.Field
import net.evnobex.koyominomado.design.ImageAssetRepository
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
                // Robolectric's package manager must know ComponentActivity before the compose
                // rule starts it, or the launch cannot resolve the activity; the "if not present"
                // form keeps repeated runs harmless.
                shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }.around(rule)
    /**
     * A fixed instant keeps the resolved date, term, motif and palette the same on every run, so
     * assertions against resolved values never depend on the clock.
     */
    private val at = Instant.parse("2026-03-21T03:00:00Z")
    /**
     * Held in Compose state so each onChange recomposes the designer and the test reads the latest
     * design directly.
     */
    private var design by mutableStateOf(DesignExamples.create(0))

    /** The quick designer on the window "季節の一枚", opened on its detailed editor. */
    private fun openDetailed() {
        // The change callback writes back into the design; without it, edits made through the UI
        // would never reach the asserted value.
        rule.setContent { QuickDesigner(design, { design = it }, at, "保存", {}) }
        click("配置や書体を細かく編集")
    }

    /** Scrolls whichever list holds [text] to it, then taps it. */
    private fun click(text: String, index: Int = 0) {
        rule.waitForIdle()
        // Lazy lists compose only what is on screen, so the list scrolls only when no node with
        // the text exists yet.
        if (rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()) {
            // Only the designer's own list scrolls: the one holding the quick items or a region's name.
            val list = hasScrollToNodeAction() and (hasAnyDescendant(hasText("表示中")) or hasAnyDescendant(hasText("領域の名前")))
            rule.onNode(list).performScrollToNode(hasText(text))
        }
        // The index picks among several nodes sharing one label, such as the "調整" buttons of one
        // region.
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
        // The index is the element's place among its region's "調整" buttons.
        click("調整", index)
    }

    @Test
    fun aMotifPickedByHandReachesTheDesign() {
        openDetailed()
        editElement("絵の領域")
        click("自分で選ぶ")
        // The current choice is read first so the motif picked next surely differs and the change
        // is visible.
        val shown = design.source("motif")!!.choice
        click("モチーフを選ぶ")
        val other = Motifs.all.first { it.id != shown }
        click(other.name)
        assertEquals(other.id, design.source("motif")!!.choice)
        // The stored choice and the resolved content are both checked, so a choice stored but not
        // resolved still fails.
        assertEquals(other.id, DesignContentResolver.resolve(design, at).values["motif"]!!.motifId)
    }

    /**
     * A text's editor sets its date format, its colour and its showing time. The element editor
     * holds text fields in a dialog, which never idles under Robolectric wider than its default
     * 320dp (robolectric/robolectric#8460), so the class keeps that width.
     */
    @Test
    fun aTextsFormatColourAndShowingTimeAreSetInItsEditor() {
        openDetailed()
        editElement("日付・曜日・背景色名")
        val day = at.atZone(japanZone).toLocalDate()
        val shown = design.allElements().first { it.id == "date-name" }.dateFormat
        // The format whose rendering of the day differs from the shown one, so its label is unique
        // and tapping it really changes the format.
        val format = DateFormat.entries.first { formatDate(day, it) != formatDate(day, shown) }
        click(formatDate(day, format))
        // The hex field is found by its hint; it is typed in lower case, and the assertion below
        // expects it stored upper-cased as "#8B3A3A".
        rule.onAllNodesWithText("HEXで指定（例：#526C54）")[0].performTextReplacement("#8b3a3a")
        click("表示する条件・名前")
        click(Visibility.NIGHT.label)
        val date = design.allElements().first { it.id == "date-name" }
        assertEquals(listOf(format, "#8B3A3A", Visibility.NIGHT), listOf(date.dateFormat, date.foreground, date.whenVisible))
    }

    /** A picture's editor puts it in its region, beside its showing time, colour and opacity. */
    @Test
    fun aPicturesPlaceAndShowingTimeAreSetInItsEditor() {
        openDetailed()
        editElement("絵の領域")
        click("右")
        click("見え方・名前")
        click(Visibility.DAY.label)
        val flower = design.allElements().first { it.id == "flower" }
        // "右" puts the box at the right edge, so x is 1 minus its width; for example, a width of
        // 0.4 gives x 0.6, within float tolerance.
        assertEquals(1f - flower.box.width, flower.box.x, 0.001f)
        // Placing by hand turns automatic placement off.
        assertEquals(false to Visibility.DAY, flower.autoPosition to flower.whenVisible)
    }

    /** "表示する文字を詳細で編集" on a quick item opens its text, whose solar term is then picked. */
    @Test
    fun aSolarTermPickedForATextReachesTheDesign() {
        // The entry is on a quick item, so the test starts on the quick designer rather than the
        // detailed editor.
        rule.setContent { QuickDesigner(design, { design = it }, at, "保存", {}) }
        click("二十四節気")
        click("表示する文字を詳細で編集")
        click("内容を選ぶ")
        click("暦を選ぶ")
        click(SeasonCalendar.names[0])
        assertEquals(0, design.source("term")!!.index)
        assertEquals(SeasonCalendar.names[0], DesignContentResolver.resolve(design, at).values["term"]!!.fields[Field.TITLE])
    }

    @Test
    fun wordsTypedForANewTextReachTheDesign() {
        openDetailed()
        click("領域の一覧")
        click("文字の領域")
        click("＋ 文字")
        click("説明・その他の文字")
        click(SourceKind.CUSTOM.label)
        click("内容を選ぶ")
        // The source editor opens in a dialog of its own; wait for its window rather than race it.
        val field = hasSetTextAction() and hasText("表示する言葉")
        rule.waitUntil(10_000) { rule.onAllNodes(field).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(field).performTextReplacement("春の窓")
        // single fails if adding the text left no custom source or more than one.
        val words = design.sources.single { it.kind == SourceKind.CUSTOM }
        assertEquals("春の窓", DesignContentResolver.resolve(design, at).values[words.id]!!.fields[Field.TITLE])
        // The new element in the "text" region must point at that source.
        assertTrue(design.root.find("text")!!.elements.any { it.sourceId == words.id })
    }

    /** A new picture of one's own takes the image the system document picker hands back. */
    @Test
    fun anImagePickedForANewPictureReachesTheDesign() {
        val photo = Uri.parse("content://photos/spring")
        // An 8×8 red PNG, encoded in memory, is what the content resolver returns for the photo's
        // URI.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // Registered before the designer opens, so the bytes are readable when the picker's result
        // arrives.
        shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(photo) { png.inputStream() }
        openDetailed()
        click("領域の一覧")
        click("絵の領域")
        click("＋ 絵")
        click(ElementKind.IMAGE.label)
        click("画像を選ぶ")
        val activity = shadowOf(rule.activity)
        val asked = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.action)
        // The picker's answer is delivered as the system would, with the chosen URI as the
        // result's data.
        activity.receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(photo))
        val repository = ImageAssetRepository(rule.activity)
        // The picked image reaches the design later than the result; the test waits until an image
        // source's choice reads back from the repository.
        rule.waitUntil(10_000) { design.sources.any { it.kind == SourceKind.IMAGE && repository.read(it.choice) != null } }
        val image = design.sources.first { it.kind == SourceKind.IMAGE }
        assertEquals(image.choice, DesignContentResolver.resolve(design, at).values[image.id]!!.imageId)
    }

    /** A colour picked from the traditional colours becomes the window's first colour. */
    @Test
    fun aColourPickedInThePickerReachesThePalette() {
        openDetailed()
        click("変わり方")
        click("季節の選び方")
        click("色見本")
        val shown = DesignContentResolver.resolve(design, at).values["palette"]!!.colorNames
        // A colour not already shown, so tapping it changes the first slot.
        val picked = JapaneseColors.all.first { it.name !in shown }
        click(picked.name)
        assertEquals(picked.id, design.source("palette")!!.slots.first { it.id == "color1" }.colorId)
        assertTrue(picked.argb in DesignContentResolver.resolve(design, at).values["palette"]!!.colors)
    }

    @Test
    fun regionsAreAddedAndRemoved() {
        openDetailed()
        val regions = design.root.children.size
        click("領域の一覧")
        click("絵の領域")
        click("領域を追加")
        // "行を追加" adds a row region, one more child of the root.
        click("行を追加")
        assertEquals(regions + 1, design.root.children.size)
        click("…")
        click("この領域を削除")
        assertEquals(regions, design.root.children.size)
        // The menu removes the selected picture region "art", so the count is back to its start
        // with the new row in its place.
        assertEquals(null, design.root.find("art"))
        click("ひとつの領域にまとめる")
        assertEquals(LayoutKind.REGION, design.root.kind)
        // Merging makes the root a single region that holds the elements of the former regions,
        // such as "term-name".
        assertTrue(design.root.elements.any { it.id == "term-name" })
    }

    @Test
    fun elementEditsKeepSharedStylesLinkedAndMutationsKeepSourcesApart() {
        val role = design.textStyles.keys.first()
        // A size of 99 is unlike any role's size, so the checks below show whether the stored size
        // survives.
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
        // Leaving the role clears it and takes the size the element showed, not the stored 99.
        assertEquals(null to shown.fontSize, design.allElements().first { it.id == "date-name" }.let { it.styleRole to it.fontSize })

        val (added, id) = DesignMutations.add(linked, "art", ElementKind.TEXT, SourceKind.TERM)
        // A TERM text reuses the existing "term" source, so the source list is unchanged.
        assertEquals(linked.sources, added.sources)
        assertEquals("term", added.allElements().first { it.id == id }.sourceId)
        val (withImage, imageId) = DesignMutations.add(linked, "art", ElementKind.IMAGE, SourceKind.IMAGE)
        // An image always gets a source of its own, one more than before.
        assertEquals(linked.sources.size + 1, withImage.sources.size)
        assertEquals(SourceKind.IMAGE, withImage.source(withImage.allElements().first { it.id == imageId }.sourceId)!!.kind)
        val (captioned, captionId) = DesignMutations.addCaption(linked, "art", linked.allElements().first { it.id == "flower" })
        // The caption is placed before the picture in the region.
        assertEquals(listOf(captionId, "flower"), captioned.root.find("art")!!.elements.map { it.id })
        val apart = DesignMutations.independentElement(linked, linked.allElements().first { it.id == "term-name" })
        val copy = apart.allElements().first { it.id == "term-name" }.sourceId
        assertNotEquals("term", copy)
        // The copy has a new id and otherwise equals the shared source, while other elements keep
        // "term".
        assertEquals(linked.source("term")!!.copy(id = copy), apart.source(copy))
        assertTrue(apart.allElements().filter { it.id != "term-name" && it.sourceId == "term" }.isNotEmpty())
    }
}

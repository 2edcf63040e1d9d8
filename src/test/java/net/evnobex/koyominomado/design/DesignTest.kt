package net.evnobex.koyominomado.design

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import net.evnobex.koyominomado.data.SeasonCalendar
import net.evnobex.koyominomado.data.japanZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DesignTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val at = Instant.parse("2026-03-21T03:00:00Z")

    @Test
    fun everyExampleValidatesAndSurvivesTheCodec() {
        DesignExamples.catalog.indices.forEach { index ->
            val design = DesignExamples.create(index)
            assertEquals("example $index", emptyList<String>(), design.validate())
            assertEquals("example $index", design, DesignCodec.decode(DesignCodec.encode(design)))
        }
        // A label keeps the lines it asks for: a letter's body runs over several.
        val bodies = DesignExamples.catalog.indices.flatMap { DesignExamples.create(it).allElements() }.filter { it.name == "便りの本文" }
        assertTrue(bodies.isNotEmpty() && bodies.none { it.maxLines == 1 })
    }

    @Test
    fun quickInstallKeepsATextOfWordsAlone() {
        val words = DesignElement(id = "words", kind = ElementKind.TEXT, tokens = listOf(TextToken(literal = "ようこそ")))
        val design = DesignExamples.create(0).copy(quickPrepared = false, root = LayoutNode(elements = listOf(words)))
        assertTrue(QuickDesign.install(design).allElements().any { it.id == "words" })
    }

    @Test
    fun mergingAPaddedNodeKeepsItsElementsInPlace() {
        val half = { LayoutNode(padding = 0f, elements = listOf(DesignElement(kind = ElementKind.RECT))) }
        val node = LayoutNode(kind = LayoutKind.COLUMN, padding = 50f, children = listOf(half(), half()))
        assertEquals(listOf(RelativeBox(0f, 0f, 1f, 0.5f), RelativeBox(0f, 0.5f, 1f, 0.5f)), DesignLayoutEngine.merge(node).elements.map { it.box })
    }

    @Test
    fun anOpaqueRegionInsideAnOverlayIsNamedByItsOwnColour() {
        val root = LayoutNode(kind = LayoutKind.STACK, background = "#F5F1E7", children = listOf(
            LayoutNode(), LayoutNode(kind = LayoutKind.COLUMN, background = "none", children = listOf(LayoutNode(id = "inner", background = "#123456"))),
        ))
        val resolved = DesignContentResolver.resolve(DesignExamples.create(0).copy(root = root), at)
        assertEquals("#123456", DesignColors.backgroundValue(resolved, "inner").fields[Field.HEX])
    }

    @Test
    fun repositoryKeepsWindows() {
        val repository = WindowRepository(context) { setOf(7) }
        val saved = repository.save(DesignExamples.create(0), expectedRevision = 0L)
        assertEquals(1L, saved.revision)
        assertEquals(saved, repository.get(saved.id))
        val renamed = repository.renameWindow(saved.id, "朝の窓\n", saved.revision)
        assertEquals("朝の窓", repository.get(saved.id)!!.name)
        assertThrows(WindowSaveConflictException::class.java) { repository.save(saved.copy(name = "古い版"), saved.revision) }
        val copy = repository.saveAsNew(renamed, "new")
        assertNotEquals(saved.id, copy.id)
        assertEquals(setOf(saved.id, copy.id), repository.savedWindows().map { it.id }.toSet())
        repository.saveDraft(renamed.copy(name = "下書き"), "w7")
        assertEquals("下書き", repository.draft("w7")!!.name)
        repository.clearDraft("w7")
        assertNull(repository.draft("w7"))
        val bound = repository.completeConfiguration(7, repository.get(copy.id)!!, 0, copy.frame, "w7")
        assertEquals(bound.id, repository.binding(7)!!.designId)
        assertEquals(bound, repository.forWidget(7))
        assertThrows(IllegalStateException::class.java) { repository.deleteWindow(copy.id, bound.revision) }
        repository.deleteWindow(saved.id, renamed.revision)
        assertNull(repository.get(saved.id))
        // A widget that has left the home screen cannot be configured.
        assertThrows(IllegalStateException::class.java) { repository.completeConfiguration(8, bound, 0, bound.frame, "w8") }
    }

    @Test
    fun rendersAtEveryFrameSize() {
        val term = SeasonCalendar.forDate(at.atZone(japanZone).toLocalDate()).term.name
        FrameProfile.entries.forEach { frame ->
            val design = DesignExamples.create(0).copy(frame = frame)
            val rendered = WindowRenderer.render(context, design, at = at, edge = maxOf(frame.width, frame.height).toInt())
            assertEquals(frame.name, frame.width.toInt(), rendered.bitmap.width)
            assertEquals(frame.name, frame.height.toInt(), rendered.bitmap.height)
            val colors = HashSet<Int>()
            for (x in 0 until rendered.bitmap.width step 3) for (y in 0 until rendered.bitmap.height step 3) colors += rendered.bitmap.getPixel(x, y)
            assertTrue(frame.name, colors.size > 1)
            assertTrue(rendered.description, rendered.description.contains(term))
        }
    }

    @Test
    fun textsSharingARegionFlowApart() {
        DesignExamples.catalog.indices.forEach { index ->
            val rendered = WindowRenderer.render(context, DesignExamples.create(index), at = at, edge = 500)
            rendered.regions.forEach { region ->
                val boxes = region.node.elements.filter { it.kind == ElementKind.TEXT && it.visible && !it.quickHidden }.map { it.box }
                boxes.forEachIndexed { i, a ->
                    boxes.drop(i + 1).forEach { b ->
                        val overlap = a.x < b.x + b.width - 0.001f && b.x < a.x + a.width - 0.001f && a.y < b.y + b.height - 0.001f && b.y < a.y + a.height - 0.001f
                        assertTrue("example $index, ${region.node.name}: $a over $b", !overlap)
                    }
                }
            }
        }
    }

    @Test
    fun templateTransferMovesADesignOntoAnotherTemplate() {
        val old = DesignExamples.create(0).copy(name = "わたしの窓", revision = 3)
        val proposal = TemplateTransfer.propose(old, DesignExamples.create(6))
        assertEquals(old.id, proposal.design.id)
        assertEquals("わたしの窓", proposal.design.name)
        assertEquals(3L, proposal.design.revision)
        assertEquals(6, proposal.design.templateIndex)
        assertEquals(emptyList<String>(), proposal.design.validate())
    }

    @Test
    fun codecRefusesBadInput() {
        val encoded = DesignCodec.encode(DesignExamples.create(0))
        assertNull(DesignCodec.decode(null))
        assertNull(DesignCodec.decode("x".repeat(2_000_001)))
        assertNull(DesignCodec.decode("[".repeat(65) + "]".repeat(65)))
        assertNull(DesignCodec.decode(encoded.replace("\"schemaVersion\":1", "\"schemaVersion\":2")))
        assertNull(DesignCodec.decode("{"))
        assertThrows(IllegalArgumentException::class.java) { DesignCodec.encode(DesignExamples.create(0).copy(opacity = 101)) }
    }

    @Test
    fun validateComplains() {
        val design = DesignExamples.create(0)
        assertTrue(design.copy(id = "").validate().contains("窓全体の設定を確認してください"))
        assertTrue(design.copy(fixedAt = 4_200_000_000L).validate().contains("対象日時を1900〜2100年にしてください"))
        assertTrue(design.copy(sources = design.sources + design.sources.first()).validate().contains("内容の参照が重複しています"))
    }

    @Test
    fun placementRules() {
        val design = DesignExamples.create(0)
        PlacementRules.check(design, 5, 0, design.frame, emptyList())
        assertThrows(IllegalStateException::class.java) { PlacementRules.check(design, 0, 0, design.frame, emptyList()) }
        val other = FrameProfile.entries.first { it != design.frame }
        assertThrows(IllegalStateException::class.java) { PlacementRules.check(design, 5, 0, other, emptyList()) }
        val taken = listOf(WindowBinding(6, design.id, 0, ""))
        assertThrows(IllegalStateException::class.java) { PlacementRules.check(design, 5, 0, design.frame, taken) }
    }
}

/*
 * Builds starting WindowDesign values for one part at a time: a motif, a single palette color, or
 * an article for an Entry. Each builder starts from a fresh QuickDesign template and applies edits
 * through editSource or editElement. Roles are looked up by name with !!, so a template without
 * the "motif", "palette" or "story" role throws.
 */
package net.evnobex.koyominomado.design

import net.evnobex.koyominomado.data.Entry
import net.evnobex.koyominomado.data.Kind

/** 部分別の初期値。 */
object DesignStarts {
    fun motif(id: String): WindowDesign =
        QuickDesign.create(0).let { d -> d.editSource(d.role("motif")!!.id) { it.copy(choice = id) } }

    /**
     * The background flag picks both the template and the slot: primarySlots index 2 when true,
     * index 0 otherwise. The matching palette slot keeps its id, takes id as its second value and
     * has its next two values emptied; every other slot is left unchanged.
     */
    fun color(id: String, background: Boolean = true): WindowDesign =
        QuickDesign.create(if (background) 0 else 25).let { d ->
            val slot = d.primarySlots[if (background) 2 else 0]
            d.editSource(d.role("palette")!!.id) { p ->
                p.copy(slots = p.slots.map { s -> if (s.id == slot) s.copy(s.id, id, "", "") else s })
            }
        }

    /**
     * A color entry uses a different template from other kinds. When followCurrent is set, the
     * story stores "auto" instead of the entry id. Detail 0 hides the story text, 1 shows the
     * description, and 2 shows the body at 16f in the large frame.
     */
    fun article(entry: Entry, detail: Int = 1, followCurrent: Boolean = false): WindowDesign {
        val template = if (entry.kind == Kind.COLOR) 9 else 8
        var d = QuickDesign.create(template)
        val story = d.role("story")!!
        d = d.editSource(story.id) {
            it.copy(choice = if (followCurrent) "auto" else entry.id)
        }
        d = d.copy(name = "${entry.title}の便り", frame = if (detail == 2) FrameProfile.LARGE else d.frame)
        // The element list is read once before any edits, and each edit is applied to the latest
        // d. Text elements that show only the title are left as they are.
        d.allElements().filter { it.sourceId == story.id && it.kind == ElementKind.TEXT }.forEach { el ->
            if (el.fields != listOf(Field.TITLE)) {
                d = d.editElement(el.id) {
                    it.copy(
                        visible = detail > 0,
                        fields = listOf(if (detail == 2) Field.BODY else Field.DESCRIPTION),
                        fontSize = if (detail == 2) 16f else it.fontSize,
                    )
                }
            }
        }
        return QuickDefaults.capture(d)
    }
}

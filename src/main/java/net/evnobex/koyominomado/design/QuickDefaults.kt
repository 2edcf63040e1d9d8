/*
 * Saves the quick card's element states with capture and writes them back with restore. changed
 * reports whether restore would alter the design, so both depend on the defaults that capture
 * stored in quickDefaults.
 */
package net.evnobex.koyominomado.design

/**
 * クイックカードの「戻す」の基準。クイックカードの表示項目に含まれる要素の状態を
 * 要素ごとに保存し(capture)、戻すで写し戻す(restore)。
 */
object QuickDefaults {

    private fun QuickDefault.apply(e: DesignElement): DesignElement =
        e.copy(visible = visible, quickHidden = hidden, fields = fields,
            slotIds = slots, dateFormat = date, weekdayFormat = weekday)

    /**
     * distinctBy keeps only the first entry for an element id that appears under more than one
     * item.
     */
    fun capture(d: WindowDesign): WindowDesign = d.copy(
        quickDefaults = QuickDesign.items(d).flatMap { it.elements }
            .distinctBy { it.id }
            .map { QuickDefault(it.id, it.sourceId, it.visible, it.quickHidden, it.fields,
                it.slotIds, it.dateFormat, it.weekdayFormat) }
    )

    fun restore(d: WindowDesign): WindowDesign {
        val kept = QuickDesign.items(d).flatMap { it.elements }.map { it.id }.toSet()
        // associateBy keeps the last default for a repeated elementId; elements without a default
        // pass through unchanged.
        val defaults = d.quickDefaults.associateBy { it.elementId }
        return QuickDesign.mapElements(d) { e ->
            val def = defaults[e.id]
            // 出典が変わった要素や、保存したスロットが今の出典に無い要素は戻さない
            if (e.id in kept && def != null && e.sourceId == def.sourceId &&
                def.slots.all { s -> (d.source(e.sourceId)?.slots ?: emptyList()).map { it.id }.contains(s) }
            ) def.apply(e) else e
        }
    }

    /**
     * True when restoring would change at least one element, for example when a saved element is
     * now hidden.
     */
    fun changed(d: WindowDesign): Boolean = restore(d) != d
}

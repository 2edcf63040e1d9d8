/*
 * Validates widget placements; each failed rule throws IllegalStateException via check with a
 * user-facing message.
 */
package net.evnobex.koyominomado.design

object PlacementRules {
    fun check(
        design: WindowDesign,
        widgetId: Int,
        panel: Int,
        frame: FrameProfile,
        bindings: List<WindowBinding>,
    ) {
        // Needs a positive widget id, a matching frame and a panel in 0 until panelCount, e.g.
        // 0..2 for three panels.
        check(widgetId > 0 && design.frame == frame && panel in 0 until design.panelCount) {
            "この枠に追加できる窓ではありません。内容を選び直してください。"
        }
        val current = bindings.firstOrNull { it.widgetId == widgetId }
        // A widget that is already bound may only keep the same design and panel.
        check(current == null || current.designId == design.id && current.panel == panel) {
            "この枠には別の窓が設定されています。"
        }
        // No other widget may hold this design and panel; the message shows the panel 1-based.
        bindings.forEach { binding ->
            check(binding.widgetId == widgetId
                || binding.designId != design.id
                || binding.panel != panel
            ) { "${panel + 1}枚目はすでに配置されています。自分の窓から選び直してください。" }
        }
    }

    fun checkPending(requested: WindowDesign, current: WindowDesign) {
        check(requested.hasSameFrameLayout(current)) {
            "配置の確認中にサイズか組の並びが変わりました。内容を選び直してください。"
        }
    }
}

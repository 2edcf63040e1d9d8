package net.evnobex.koyominomado.design

/**
 * 提案されたテンプレートを意匠へ当てはめた結果。
 *
 * @param[design] 描ける部品だけからなる意匠。
 * @param[unsupported] 採用できなかった描き方の一覧。
 */
data class TemplateProposal(
    val design: WindowDesign,
    val unsupported: List<String>,
)

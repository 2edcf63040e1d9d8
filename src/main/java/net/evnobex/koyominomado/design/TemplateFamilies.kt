/*
 * Builds the template list once from the example catalog and finds the family that holds a given
 * example index.
 */
package net.evnobex.koyominomado.design

/** 作例をテンプレートとしてまとめる対応表。20 番は 21〜23 番と合わせて一つにし、17 番は含めない。 */
object TemplateFamilies {
    val all: List<TemplateFamily> = DesignExamples.catalog.indices
        .filterNot { it in 21..23 || it == 17 }
        .map { index -> TemplateFamily(if (index == 20) listOf(20, 23, 22, 21) else listOf(index)) }

    val recommended = listOf(0, 25, 26, 20, 4, 9)  // おすすめとして示す作例の番号

    /**
     * Returns null for index 17 or for indices outside the catalog.
     */
    fun family(index: Int): TemplateFamily? = all.firstOrNull { index in it.indices }
}

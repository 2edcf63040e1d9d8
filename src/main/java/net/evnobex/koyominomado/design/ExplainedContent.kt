/*
 * Pairs a resolved value with its key, source id and display label.
 */
package net.evnobex.koyominomado.design

data class ExplainedContent(
    val key: String,
    val sourceId: String,
    val label: String,
    val value: ResolvedValue
) {
    /**
     * Description comes before body, blank texts are dropped, and identical texts appear once.
     */
    val paragraphs: List<String>
        get() = listOf(Field.DESCRIPTION, Field.BODY)
            .mapNotNull { field -> value.fields[field]?.takeIf(String::isNotBlank) }
            .distinct()
}

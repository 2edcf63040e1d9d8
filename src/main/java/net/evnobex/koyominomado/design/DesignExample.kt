package net.evnobex.koyominomado.design

/** 表示例。名前、説明、分類と、おすすめかどうかを持つ。 */
data class DesignExample(
    val name: String,
    val description: String,
    val category: ExampleCategory,
    val recommended: Boolean = false,
)

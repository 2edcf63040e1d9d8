package net.evnobex.koyominomado.design

/** 表示中の内容の名前と文字、その元になったソースの ID。 */
data class DisplayedContent(
    val name: String,
    val text: String,
    val sourceIds: Set<String>,
)

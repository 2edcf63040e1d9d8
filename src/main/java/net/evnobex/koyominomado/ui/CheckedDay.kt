package net.evnobex.koyominomado.ui

import java.time.Instant
import net.evnobex.koyominomado.design.RenderWarning

/** 年間整合チェックの1日ぶんの結果。 */
internal data class CheckedDay(
    val at: Instant,
    val warnings: List<RenderWarning>,
    val length: Int,
)

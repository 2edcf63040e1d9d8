package net.evnobex.koyominomado.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// TodayScreen の items() 各行: sampleCard を描画する。
class ItemContent(private val items: List<Int>, private val sampleCard: (Int, Composer, Int) -> Unit) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
                                it: LazyItemScope,
                                index: Int,
                                composer: Composer,
                                changed: Int
                            ) {
                                sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
                                // Bits 0x6 track the scope argument: if the caller left them
                                // unset, compare it and record 0x4 (changed) or 0x2 (same).
                                val dirtyScope = if (changed and 0x6 == 0) changed or (if (composer.changed(it)) 0x4
                                        else 0x2) or changed else changed
                                // Bits 0x30 do the same for index: 0x20 when changed, 0x10 when
                                // unchanged.
                                val dirty = if (changed and 0x30 == 0) dirtyScope or (if (composer.changed(index)) 0x20
                                        else 0x10) else dirtyScope
                                // Masking with 0x93 and comparing to 0x92 means both arguments are
                                // known unchanged; then the body may be skipped unless bit 1
                                // forces execution.
                                if (composer.shouldExecute(
                                        dirty and 0x93 != 0x92,
                                        dirty and 1
                                    )
                                ) {
                                    if (isTraceInProgress()) traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
                                    // Reads the row value from items at the lazy list's index, so
                                    // items must not shrink between count and composition.
                                    val id = items[index]
                                    composer.startReplaceGroup(1163354609)
        sourceInformation(composer, "CN(it)*264@18009L14:Screens.kt#fktsfq")
        // 0x30 marks the id argument as unchanged for sampleCard's own skip check.
        sampleCard(id, composer, 0x30
                                    )
                                    composer.endReplaceGroup()
                                    if (isTraceInProgress()) traceEventEnd()
                                } else {
                                    // Required on the skip path so the composer's group structure
                                    // stays balanced.
                                    composer.skipToGroupEnd()
                                }
                            }
}

/*
 * Pairs a design with its resolved values, keyed by string, at one instant, plus a night flag.
 */
package net.evnobex.koyominomado.design

import java.time.Instant

data class ResolvedDesign(
    val design: WindowDesign,
    val at: Instant,
    val values: Map<String, ResolvedValue>,
    val night: Boolean,
)

/*
 * Pairs a WindowDesign with a panel index for a placement still pending.
 */
package net.evnobex.koyominomado.design

data class PendingWindowPin(val design: WindowDesign, val panel: Int)

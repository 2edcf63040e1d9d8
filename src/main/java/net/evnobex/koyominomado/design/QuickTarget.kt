package net.evnobex.koyominomado.design

/** クイック反映の参照先。 */
data class QuickTarget(val elementId: String, val sourceId: String)

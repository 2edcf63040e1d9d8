package net.evnobex.koyominomado.widget

/** 大きい窓用の受信側。動作は KoyomiWidgetReceiver と同じ。 */
class LargeWidgetReceiver : KoyomiWidgetReceiver()

package net.evnobex.koyominomado.widget

/** 小さな横長の窓用の受信側。動作は KoyomiWidgetReceiver と同じ。 */
class StripWidgetReceiver : KoyomiWidgetReceiver()

package net.evnobex.koyominomado.widget

/** 大きな横長の窓用の受信側。動作は KoyomiWidgetReceiver と同じ。 */
class WideWidgetReceiver : KoyomiWidgetReceiver()

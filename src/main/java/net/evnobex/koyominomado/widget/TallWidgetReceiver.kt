package net.evnobex.koyominomado.widget

/** 縦長の窓用の受信側。動作は KoyomiWidgetReceiver と同じ。 */
class TallWidgetReceiver : KoyomiWidgetReceiver()

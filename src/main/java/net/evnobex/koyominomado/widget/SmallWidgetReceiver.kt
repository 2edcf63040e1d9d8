package net.evnobex.koyominomado.widget

/** 小さな正方形の窓用の受信側。動作は KoyomiWidgetReceiver と同じ。 */
class SmallWidgetReceiver : KoyomiWidgetReceiver()

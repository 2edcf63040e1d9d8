package net.evnobex.koyominomado.ui

/** 何枚目かの表示文言。 */
internal fun sheetNumberLabel(short: Int): String = "${short + 1}枚目"

package net.evnobex.koyominomado.ui

/**
 * ナビゲーションの行き先（ID・ラベル・マーク）。
 */
internal data class AppDestination(val id: Int, val label: String, val icon: Mark)

/*
 * Enumerates nine symbolic marks the UI can refer to.
 */
package net.evnobex.koyominomado.ui

internal enum class Mark { WINDOW, BOOK, SAVE, TUNE, BACK, ARROW, SEARCH, PLUS, CLOSE }

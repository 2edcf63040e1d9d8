/*
 * Raised when a save finds that another edit of the window was already saved. The message tells
 * the user their unsaved changes remain.
 */
package net.evnobex.koyominomado.design

class WindowSaveConflictException : IllegalStateException("別の編集が保存されています。編集中の内容は残っています。")

/*
 * Three paper finishes, each with a Japanese display label.
 */
package net.evnobex.koyominomado.data

enum class PaperStyle(val label: String) {
    WASHI("和紙"),
    CUTOUT("切り絵"),
    PRINT("木版画"),
}

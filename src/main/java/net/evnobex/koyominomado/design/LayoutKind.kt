/*
 * Lists five layout shapes, each paired with its display label.
 */
package net.evnobex.koyominomado.design

/**
 * 配置形の種類と、その表示名。
 */
enum class LayoutKind(val label: String) {
    REGION("ひとつの領域"),
    COLUMN("上下に並べる"),
    ROW("左右に並べる"),
    GRID("格子"),
    STACK("重ねる・自由配置");
}

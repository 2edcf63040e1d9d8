/*
 * Holds the fixed catalogue of motifs with two lookups over it: one by id, and one by season with
 * a wrapping index. List order matters, because seasonal picks by position within each season's
 * filtered sublist. Reordering or inserting entries therefore changes which motif a given index
 * yields.
 */
package net.evnobex.koyominomado.data

object Motifs {
    /**
     * Ids are unique in this list, so find matches at most one entry. Variant numbers count up
     * within each form, not within each season; for example, BLOSSOM runs from ume 0 to kikyo 4
     * across three seasons.
     */
    val all = listOf(
        Motif("ume", "梅", Season.SPRING, MotifForm.BLOSSOM),
        Motif("sakura", "桜", Season.SPRING, MotifForm.BLOSSOM, 1),
        Motif("nanohana", "菜の花", Season.SPRING, MotifForm.CLUSTER),
        Motif("fuji", "藤", Season.SPRING, MotifForm.CLUSTER, 1),
        Motif("suisen", "水仙", Season.SPRING, MotifForm.DAISY),
        Motif("tsubaki", "椿", Season.WINTER, MotifForm.BLOSSOM, 2),
        Motif("tanpopo", "蒲公英", Season.SPRING, MotifForm.DAISY, 1),
        Motif("suzuran", "鈴蘭", Season.SPRING, MotifForm.TRUMPET),
        Motif("ayame", "菖蒲", Season.SUMMER, MotifForm.TRUMPET, 1),
        Motif("ajisai", "紫陽花", Season.SUMMER, MotifForm.CLUSTER, 2),
        Motif("asagao", "朝顔", Season.SUMMER, MotifForm.TRUMPET, 2),
        Motif("hasu", "蓮", Season.SUMMER, MotifForm.BLOSSOM, 3),
        Motif("himawari", "向日葵", Season.SUMMER, MotifForm.DAISY, 2),
        Motif("kikyo", "桔梗", Season.AUTUMN, MotifForm.BLOSSOM, 4),
        Motif("cosmos", "秋桜", Season.AUTUMN, MotifForm.DAISY, 3),
        Motif("kiku", "菊", Season.AUTUMN, MotifForm.DAISY, 4),
        Motif("hagi", "萩", Season.AUTUMN, MotifForm.CLUSTER, 3),
        Motif("kinmokusei", "金木犀", Season.AUTUMN, MotifForm.CLUSTER, 4),
        Motif("momiji", "紅葉", Season.AUTUMN, MotifForm.LEAF),
        Motif("icho", "銀杏", Season.AUTUMN, MotifForm.LEAF, 1),
        Motif("wakaba", "若葉", Season.SPRING, MotifForm.LEAF, 2),
        Motif("yanagi", "柳", Season.SPRING, MotifForm.LEAF, 3),
        Motif("take", "竹", Season.SUMMER, MotifForm.NEEDLE),
        Motif("matsu", "松", Season.WINTER, MotifForm.NEEDLE, 1),
        Motif("susuki", "薄", Season.AUTUMN, MotifForm.NEEDLE, 2),
        Motif("nanten", "南天", Season.WINTER, MotifForm.FRUIT),
        Motif("kaki", "柿", Season.AUTUMN, MotifForm.FRUIT, 1),
        Motif("donguri", "団栗", Season.AUTUMN, MotifForm.FRUIT, 2),
        Motif("uguisu", "鶯", Season.SPRING, MotifForm.BIRD),
        Motif("tsubame", "燕", Season.SUMMER, MotifForm.BIRD, 1),
        Motif("tsuru", "鶴", Season.WINTER, MotifForm.BIRD, 2),
        Motif("suzume", "雀", Season.AUTUMN, MotifForm.BIRD, 3),
        Motif("usagi", "月兎", Season.AUTUMN, MotifForm.RABBIT),
        Motif("cho", "蝶", Season.SPRING, MotifForm.BUTTERFLY),
        Motif("tonbo", "蜻蛉", Season.AUTUMN, MotifForm.DRAGONFLY),
        Motif("ame", "雨の雫", Season.SUMMER, MotifForm.RAIN),
        Motif("nami", "青海波", Season.SUMMER, MotifForm.WAVE),
        Motif("kumo", "雲", Season.SUMMER, MotifForm.CLOUD),
        Motif("yuki", "雪花", Season.WINTER, MotifForm.SNOW),
        Motif("tsuki", "月", Season.AUTUMN, MotifForm.MOON),
        Motif("sensu", "扇", Season.SUMMER, MotifForm.FAN),
        Motif("andon", "行灯", Season.WINTER, MotifForm.LANTERN),
        Motif("ichirin", "一輪挿し", Season.SPRING, MotifForm.VASE),
        Motif("hanaike", "花器", Season.SUMMER, MotifForm.VASE, 1),
        Motif("yunomi", "湯呑み", Season.WINTER, MotifForm.CUP),
        Motif("chawan", "茶碗", Season.AUTUMN, MotifForm.CUP, 1),
        Motif("hon", "和綴じの本", Season.WINTER, MotifForm.BOOK),
        Motif("furin", "風鈴", Season.SUMMER, MotifForm.WIND_BELL),
    )

    /**
     * Linear scan that returns null for an unknown id, leaving the fallback to callers.
     */
    fun find(id: String) = all.firstOrNull { it.id == id }

    /**
     * floorMod wraps any Long, including negatives, into the season's sublist. Winter has eight
     * entries, so index 10 gives 2, which is nanten, and index -1 gives 7, which is hon. The
     * season must have at least one motif, or floorMod divides by zero and throws
     * ArithmeticException.
     */
    fun seasonal(season: Season, index: Long) = all
        .filter { it.season == season }
        .let { it[Math.floorMod(index, it.size.toLong()).toInt()] }
}

/*
 * Holds a fixed, ordered list of regions and looks one up by id, falling back to a default entry.
 */
package net.evnobex.koyominomado.data

object Regions {
    /**
     * Order matters here: find picks its fallback by position.
     */
    val all = listOf(
        Region("sapporo", "札幌", 43.06, 141.35),
        Region("aomori", "青森", 40.82, 140.74),
        Region("sendai", "仙台", 38.27, 140.87),
        Region("niigata", "新潟", 37.92, 139.04),
        Region("tokyo", "東京", 35.68, 139.76),
        Region("kanazawa", "金沢", 36.56, 136.66),
        Region("nagoya", "名古屋", 35.18, 136.91),
        Region("kyoto", "京都", 35.01, 135.77),
        Region("osaka", "大阪", 34.69, 135.50),
        Region("hiroshima", "広島", 34.40, 132.46),
        Region("matsuyama", "松山", 33.84, 132.77),
        Region("fukuoka", "福岡", 33.59, 130.40),
        Region("kagoshima", "鹿児島", 31.60, 130.56),
        Region("naha", "那覇", 26.21, 127.68),
    )

    /**
     * Unknown ids return index 4, "tokyo", so the result is never null.
     */
    fun find(id: String) = all.firstOrNull { it.id == id } ?: all[4]
}

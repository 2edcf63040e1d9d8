/*
 * Gives each of the four seasons a one-character label.
 */
package net.evnobex.koyominomado.data

enum class Season(val label: String) {
  SPRING("春"), SUMMER("夏"), AUTUMN("秋"), WINTER("冬");

  companion object {
    /**
     * Months outside 3 to 11, including invalid numbers, give winter.
     */
    fun of(month: Int) = when (month) {
      in 3..5 -> SPRING
      in 6..8 -> SUMMER
      in 9..11 -> AUTUMN
      else -> WINTER
    }
  }
}

/*
 * Exposes the Asia/Tokyo zone; JvmName puts it in class AstronomyKt.
 */
@file:JvmName("AstronomyKt")

package net.evnobex.koyominomado.data

import java.time.ZoneId

val japanZone: ZoneId = ZoneId.of("Asia/Tokyo")

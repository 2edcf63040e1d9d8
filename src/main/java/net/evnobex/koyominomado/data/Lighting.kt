package net.evnobex.koyominomado.data

/** 窓の明るさ: 時刻に合わせるか、昼か夜に固定するか。 */
enum class Lighting { AUTO, DAY, NIGHT }

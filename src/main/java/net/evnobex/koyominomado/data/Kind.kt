package net.evnobex.koyominomado.data

/** 便りの種類: 季節の便りと色の便り。 */
enum class Kind { SEASON, COLOR }

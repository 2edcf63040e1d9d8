package net.evnobex.koyominomado.design

import java.util.UUID

/**
 * Design ids are random UUID strings.
 */
fun designId(): String = UUID.randomUUID().toString()

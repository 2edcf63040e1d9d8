package net.evnobex.koyominomado.ui

/** LazyGrid `items` の既定ラムダ。常に null を返す。捕捉する値が無いので一つのインスタンスを共有する。 */
val templateNoContentType = { _: Any? -> null }

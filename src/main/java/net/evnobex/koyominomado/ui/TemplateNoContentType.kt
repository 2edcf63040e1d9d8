package net.evnobex.koyominomado.ui

/** お手本グリッドの contentType に使うラムダ。常に null を返す。捕捉する値が無いので一つのインスタンスを共有する。 */
val templateNoContentType = { _: Any? -> null }

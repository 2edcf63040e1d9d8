/*
 * Names the twenty fields a resolved value can carry, from title and dates to sunrise, each
 * labelled.
 */
package net.evnobex.koyominomado.design

enum class Field(val label: String) {
    TITLE("名称・見出し"), READING("読み"), PERIOD("期間"), DESCRIPTION("短い説明"), BODY("本文"),
    DATE("日付"), YEAR("年"), WEEKDAY("曜日"), ERA("和暦"), HEX("HEX"),
    AGE("月齢"), TIME("対象日時"), REGION("地域"), RISE("日の出"), SET("日の入り"), LENGTH("昼の長さ"), DELTA("前日との差"),
    SOURCE("出典"), TERM("所属する節気"), TAGLINE("季節のひとこと")
}

/*
 * Holds a language's space-separated key rows, optional shifted rows, casing locale, long-press
 * map, and decimal and full-stop keys.
 */
package com.norletia.pro.keyboard

import java.util.Locale

class KbLayout(
    val rows: List<String>,
    val shiftRows: List<String>? = null,
    val locale: Locale = Locale.ROOT,
    val longPress: Map<String, String> = emptyMap(),
    val decimal: String = ",",
    val fullStop: String = ".",
)

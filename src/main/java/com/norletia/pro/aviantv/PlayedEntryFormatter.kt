/*
 * Renders a string-to-Int entry as key, tab, value, so key "a" with value 3 gives "a", a tab, then
 * "3".
 */
package com.norletia.pro.aviantv

private object PlayedEntryFormatter : (Map.Entry<String, Int>) -> CharSequence {
    override fun invoke(it: Map.Entry<String, Int>) = "${it.key}\t${it.value}"
}

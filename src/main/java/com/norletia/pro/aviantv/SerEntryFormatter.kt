/*
 * Renders a string-to-Long entry value first, then a tab, then the key.
 */
package com.norletia.pro.aviantv

private object SerEntryFormatter : (Map.Entry<String, Long>) -> CharSequence {
    override fun invoke(it: Map.Entry<String, Long>) = "${it.value}\t${it.key}"
}

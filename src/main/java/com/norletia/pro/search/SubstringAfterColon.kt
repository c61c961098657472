/*
 * Returns the text after a string's first colon, or the whole string if it has none.
 */
package com.norletia.pro.search

internal object SubstringAfterColon : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence = it.substringAfter(':')
}

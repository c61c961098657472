/*
 * Returns the string at each index as a lazy-list item key.
 */
package com.norletia.pro.ui.components

internal class SuggestionOverlayKeyLookup(
    private val keys: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = keys[index]
}

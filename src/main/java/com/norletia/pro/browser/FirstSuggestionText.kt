/*
 * Maps a suggestion item to its text, as a reusable function object.
 */
package com.norletia.pro.browser

import com.norletia.pro.search.Suggest

internal object FirstSuggestionText : (Suggest.Item) -> String {
    override fun invoke(p1: Suggest.Item): String {
        return p1.text
    }
}

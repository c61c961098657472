/*
 * Maps a suggestion item to its url, as a reusable function object.
 */
package com.norletia.pro.browser

import com.norletia.pro.search.Suggest

internal object FirstSuggestionUrl : (Suggest.Item) -> String {
    override fun invoke(p1: Suggest.Item): String {
        return p1.url
    }
}

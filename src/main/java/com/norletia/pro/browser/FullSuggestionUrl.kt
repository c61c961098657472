/*
 * Extracts the url of a suggestion item as a plain function object.
 */
package com.norletia.pro.browser

import com.norletia.pro.search.Suggest

internal object FullSuggestionUrl : (Suggest.Item) -> String {
    override fun invoke(p1: Suggest.Item): String = p1.url
}

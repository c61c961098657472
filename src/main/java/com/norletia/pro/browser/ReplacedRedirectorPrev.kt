/*
 * Looks up the URL of a WebView back/forward history entry by its index.
 */
package com.norletia.pro.browser

import android.webkit.WebBackForwardList

internal class ReplacedRedirectorPrev(
    private val list: WebBackForwardList,
) : (Int) -> String {
    override fun invoke(idx: Int): String {
        val item = list.getItemAtIndex(idx)
        // A missing entry or a null url yields an empty string, never null.
        return item?.url ?: return ""
    }
}

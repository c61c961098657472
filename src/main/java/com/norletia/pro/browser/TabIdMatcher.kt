/*
 * Predicate that matches any tab having the same id as the given tab.
 */
package com.norletia.pro.browser

import com.norletia.pro.data.model.BrowserTab

private class TabIdMatcher(private val tab: BrowserTab) : (BrowserTab) -> Boolean {
    override fun invoke(it: BrowserTab): Boolean = it.id == tab.id
}

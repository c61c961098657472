/*
 * Returns a deferred action that opens item.url through vm when invoked.
 */
package com.norletia.pro.home

import com.norletia.pro.browser.BrowserViewModel

fun navigateToItemAction(vm: BrowserViewModel, item: HighlightItem): (() -> Unit) = {
    vm.navigateTo(item.url)
}

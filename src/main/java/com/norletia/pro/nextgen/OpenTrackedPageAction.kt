/*
 * Calls NextGen.close, then opens the tracked entry's url in a new tab.
 */
package com.norletia.pro.nextgen

internal class OpenTrackedPageAction(private val vm: com.norletia.pro.browser.BrowserViewModel, private val t: com.norletia.pro.shop.TrackedPrice) :
        () -> Unit {
    override fun invoke() {
        NextGen.close()
        vm.openUrlInNewTab(t.url)
    }
}

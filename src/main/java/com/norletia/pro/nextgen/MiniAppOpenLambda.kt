/*
 * Row-click handler: it closes the NextGen panel, then opens the app's URL in a new browser tab.
 */
package com.norletia.pro.nextgen

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.miniapps.MiniApp

internal class MiniAppOpenLambda(
    private val vm: BrowserViewModel,
    private val app: MiniApp
) : Function0<Unit> {
    override fun invoke() {
        NextGen.close()
        vm.openUrlInNewTab(app.url)
    }
}

/*
 * Adds the current page as a Mini App, tries to pin it to the home screen, and reports the outcome
 * in a toast.
 */
package com.norletia.pro.nextgen

import android.content.Context
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.miniapps.MiniApps

internal class MiniAppsPanelAddLambda(
    private val ctx: Context,
    private val title: String,
    private val url: String,
    private val accent: Int,
    private val vm: BrowserViewModel
) : Function0<Unit> {
    override fun invoke() {
        // A blank title falls back to the URL. When add returns null the handler stops, so no
        // toast is shown.
        val app = MiniApps.add(ctx, title.ifBlank { url }, url) ?: return
        val canPin = MiniApps.canPin(ctx)
        // pin is called only when canPin is true. A false result from pin also selects the
        // not-supported message.
        val pinned = canPin && MiniApps.pin(ctx, app, accent)
        vm.toast(
            when {
                pinned -> "Mini App created — confirm the home-screen shortcut"
                else -> "Mini App added to the list (home-screen pinning not supported by this launcher)"
            }
        )
    }
}

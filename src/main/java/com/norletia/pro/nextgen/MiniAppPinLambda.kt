/*
 * Pin-button handler that asks MiniApps to pin the given app with the accent value. The result is
 * ignored.
 */
package com.norletia.pro.nextgen

import android.content.Context
import com.norletia.pro.miniapps.MiniApp
import com.norletia.pro.miniapps.MiniApps

internal class MiniAppPinLambda(
    private val ctx: Context,
    private val app: MiniApp,
    private val accent: Int
) : Function0<Unit> {
    override fun invoke() {
        MiniApps.pin(ctx, app, accent)
    }
}

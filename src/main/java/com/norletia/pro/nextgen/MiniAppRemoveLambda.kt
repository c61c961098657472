/*
 * Remove-button handler that deletes the app from MiniApps by its id, with no confirmation or
 * feedback here.
 */
package com.norletia.pro.nextgen

import android.content.Context
import com.norletia.pro.miniapps.MiniApp
import com.norletia.pro.miniapps.MiniApps

internal class MiniAppRemoveLambda(
    private val ctx: Context,
    private val app: MiniApp
) : Function0<Unit> {
    override fun invoke() {
        MiniApps.remove(ctx, app.id)
    }
}

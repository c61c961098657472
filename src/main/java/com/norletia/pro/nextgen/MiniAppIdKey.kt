/*
 * Supplies each MiniApp's id as its list key, as one stateless function object.
 */
package com.norletia.pro.nextgen

import com.norletia.pro.miniapps.MiniApp

internal object MiniAppIdKey : Function1<MiniApp, Any> {
    override fun invoke(app: MiniApp): Any = app.id
}

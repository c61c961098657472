/*
 * Handles the user's answer to a site permission request: runs grant when allowed, otherwise
 * denies the request and shows a soft status.
 */
package com.norletia.pro.browser

import android.webkit.PermissionRequest

internal class SitePermissionAnswer(
    private val grant: () -> Unit,
    private val req: PermissionRequest,
    private val model: BrowserViewModel,
) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        if (granted) grant() else {
            runCatching { req.deny() }
            model.softStatus("Permission denied in Android settings")
        }
    }
}

/*
 * Grants a web permission request every resource the prompt lists, ignoring any exception the
 * grant throws.
 */
package com.norletia.pro.browser

import android.webkit.PermissionRequest

internal class SitePermissionGrant(
    private val req: PermissionRequest,
    private val prompt: SitePermissionPrompt,
) : () -> Unit {
    override fun invoke() {
        runCatching { req.grant(prompt.resources.toTypedArray()) }
    }
}

/*
 * Binds one host at construction and, when invoked, sets that host's ad policy to the string
 * default.
 */
package com.norletia.pro.ui.sheets

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.setHostAdPolicy

internal class RemoveAdWhitelistHostAction(
    private val vm: BrowserViewModel,
    private val host: String
) : () -> Unit {
    override fun invoke() { vm.setHostAdPolicy(host, "default") }
}

/*
 * Exposes the nav controller's safePop as a no-argument callback, run on each call.
 */
package com.norletia.pro.ui.navigation

import androidx.navigation.NavHostController

/** نظام رجوع آمن. */
class SafePopAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.safePop()
    }
}

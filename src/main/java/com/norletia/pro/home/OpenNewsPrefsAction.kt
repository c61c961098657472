/*
 * Gives two ways to get a callback that calls vm.openNewsPrefs(true): a named class and a function
 * returning a lambda.
 */
package com.norletia.pro.home

import com.norletia.pro.browser.openNewsPrefs
import com.norletia.pro.browser.BrowserViewModel

/** Opens the news preferences. */
internal class OpenNewsPrefsAction(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() { vm.openNewsPrefs(true) }
}

fun openNewsPrefsAction(vm: BrowserViewModel): (() -> Unit) = { vm.openNewsPrefs(true) }

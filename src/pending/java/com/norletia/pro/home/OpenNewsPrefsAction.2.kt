package com.norletia.pro.home

import com.norletia.pro.browser.BrowserViewModel

/**
 * Passes true on every call; only vm is captured.
 */
fun openNewsPrefsAction(vm: BrowserViewModel): (() -> Unit) = { vm.openNewsPrefs(true) }

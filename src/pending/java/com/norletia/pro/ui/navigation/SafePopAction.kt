package com.norletia.pro.ui.navigation

import androidx.navigation.NavHostController

/** Back handler: pops the nav stack safely. */
private class SafePopAction(private val nav: NavHostController) : () -> Unit {
    /**
     * Goes through safePop instead of popping the back stack directly.
     */
    override fun invoke() = safePop(nav)
}

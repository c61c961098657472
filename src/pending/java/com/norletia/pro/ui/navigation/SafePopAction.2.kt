package com.norletia.pro.ui.navigation

import androidx.navigation.NavHostController

/**
 * A function object, so screens receive a plain () -> Unit back callback that wraps safePop.
 */
internal class SafePopAction(
    private val nav: NavHostController,
) : () -> Unit {

    override fun invoke() = safePop(nav)
}

package com.norletia.pro.ui.navigation

import androidx.navigation.NavHostController

/** Back from the shop: pops to the screen below, or returns to the browser when none is left. */
internal class ShopBackAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        if (!nav.safePop()) nav.resetToBrowser()
    }
}

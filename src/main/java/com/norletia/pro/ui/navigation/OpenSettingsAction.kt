/*
 * A no-argument callback that sends the nav controller to the settings route.
 */
package com.norletia.pro.ui.navigation

import androidx.navigation.NavHostController

private class OpenSettingsAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() = nav.go("settings")
}

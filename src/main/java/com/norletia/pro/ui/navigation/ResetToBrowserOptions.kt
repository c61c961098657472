/*
 * Navigation options that pop through destination id 0 inclusively, then launch single-top.
 */
package com.norletia.pro.ui.navigation

import androidx.navigation.NavOptionsBuilder

private object ResetToBrowserOptions : (NavOptionsBuilder) -> Unit by ({
    it.popUpTo(0) { ResetPopUpTo(this) }
    it.launchSingleTop = true
})

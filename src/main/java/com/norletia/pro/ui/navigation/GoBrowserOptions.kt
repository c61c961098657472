/*
 * Navigation options that pop through destination id 0 inclusively and reuse a matching top
 * destination.
 */
package com.norletia.pro.ui.navigation

import androidx.navigation.NavOptionsBuilder

private object GoBrowserOptions : (NavOptionsBuilder) -> Unit by ({
    it.popUpTo(0) { GoBrowserPopUpTo(this) }
    it.launchSingleTop = true
})

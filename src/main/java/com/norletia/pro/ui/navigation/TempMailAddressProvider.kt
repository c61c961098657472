package com.norletia.pro.ui.navigation

import com.norletia.pro.tempmail.TempMailUi

/** Active temp-mail address (null when no box). */
object TempMailAddressProvider : () -> String? {
    /**
     * Null whenever TempMailUi.box is null; it is read fresh on each call.
     */
    override fun invoke(): String? = TempMailUi.box?.address
}

/*
 * Singleton no-argument callback that asks MenuWindows to open the "translator" window.
 */
package com.norletia.pro.ui.navigation

import com.norletia.pro.ui.components.MenuWindows

object OpenTranslatorMenu : () -> Unit {
    override fun invoke() {
        MenuWindows.open("translator")
    }
}

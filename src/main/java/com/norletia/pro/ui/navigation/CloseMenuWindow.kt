/*
 * A no-argument callback object that delegates straight to MenuWindows.close.
 */
package com.norletia.pro.ui.navigation

import com.norletia.pro.ui.components.MenuWindows

internal object CloseMenuWindow : Function0<Unit> {
    override fun invoke() {
        MenuWindows.close()
    }
}

/*
 * A no-argument callback opening the extensions window via MenuWindows.open key.
 */
package com.norletia.pro.ui.navigation

import com.norletia.pro.ui.components.MenuWindows

internal object OpenExtensionsWindow : Function0<Unit> {
    override fun invoke() {
        MenuWindows.open("extensions")
    }
}

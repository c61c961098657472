/*
 * A no-argument callback asking MenuWindows to open its translator window key.
 */
package com.norletia.pro.ui.navigation

import com.norletia.pro.ui.components.MenuWindows

internal object OpenTranslatorWindow : Function0<Unit> {
    override fun invoke() {
        MenuWindows.open("translator")
    }
}

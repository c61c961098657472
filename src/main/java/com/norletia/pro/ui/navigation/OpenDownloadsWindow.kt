/*
 * A no-argument callback that asks MenuWindows to open its downloads window.
 */
package com.norletia.pro.ui.navigation

import com.norletia.pro.ui.components.MenuWindows

internal object OpenDownloadsWindow : Function0<Unit> {
    override fun invoke() {
        MenuWindows.open("downloads")
    }
}

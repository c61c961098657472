/*
 * A no-argument callback that opens the tts window through MenuWindows.
 */
package com.norletia.pro.ui.navigation

import com.norletia.pro.ui.components.MenuWindows

internal object OpenTtsWindow : Function0<Unit> {
    override fun invoke() {
        MenuWindows.open("tts")
    }
}

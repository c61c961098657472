/*
 * A no-argument callback that sets the shared PcLink.windowOpen flag to false.
 */
package com.norletia.pro.ui.navigation

import com.norletia.pro.aviando.PcLink

private object ClosePcLinkWindow : Function0<Unit> {
    override fun invoke() {
        PcLink.windowOpen = false
    }
}

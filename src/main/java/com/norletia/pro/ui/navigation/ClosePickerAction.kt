/*
 * A no-argument callback that sets the shared HomeLayouts.pickerOpen flag to false.
 */
package com.norletia.pro.ui.navigation

import com.norletia.pro.home.HomeLayouts

internal object ClosePickerAction : Function0<Unit> {
    override fun invoke() {
        HomeLayouts.pickerOpen = false
    }
}

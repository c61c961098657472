/*
 * Raises HomeLayouts.pickerOpen when invoked; it only ever sets the flag to true.
 */
package com.norletia.pro.ui.menu

import com.norletia.pro.home.HomeLayouts

internal object SetPickerOpenAction : () -> Unit {
    override fun invoke() {
        HomeLayouts.pickerOpen = true
    }
}

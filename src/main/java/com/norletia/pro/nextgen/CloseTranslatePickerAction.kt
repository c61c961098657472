package com.norletia.pro.nextgen

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.toggleTranslatePicker

/**
 * Closes the NextGen panel and opens the translate picker.
 */
private class CloseTranslatePickerAction(
    private val vm: BrowserViewModel,
) : () -> Unit {
    override fun invoke() {
        // The panel closes first, then the picker is shown.
        NextGen.close()
        vm.toggleTranslatePicker(true)
    }
}

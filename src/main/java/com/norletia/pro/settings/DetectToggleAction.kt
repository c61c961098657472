/*
 * Click handler that sets translate detection to the opposite of translateDetect in the state it
 * holds.
 */
package com.norletia.pro.settings

import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.setTranslateDetect

internal class DetectToggleAction(private val vm: BrowserViewModel, private val state: BrowserUiState) : () -> Unit {
  override fun invoke() {
    vm.setTranslateDetect(!state.translateDetect)
  }
}

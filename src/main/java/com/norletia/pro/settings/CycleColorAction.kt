/*
 * Click handler that asks the view model to advance the translate button color.
 */
package com.norletia.pro.settings

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.cycleTranslateBtnColor

internal class CycleColorAction(private val vm: BrowserViewModel) : () -> Unit {
  override fun invoke() {
    vm.cycleTranslateBtnColor()
  }
}

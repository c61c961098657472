/*
 * Click handler that restores translator defaults: detection off, language code "bn", recent
 * record 5, button location "Address bar", then a "Translator reset" toast.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.MutableState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.setTranslateBtnLocation
import com.norletia.pro.browser.setTranslateDetect
import com.norletia.pro.browser.setTranslateLang

private class TranslatorResetAction(
    private val vm: BrowserViewModel,
    private val recent: MutableState<Int>,
) : () -> Unit {
  override fun invoke() {
    vm.setTranslateDetect(false)
    vm.setTranslateLang("bn")
    recent.value = 5
    vm.setTranslateBtnLocation("Address bar")
    vm.toast("Translator reset")
  }
}

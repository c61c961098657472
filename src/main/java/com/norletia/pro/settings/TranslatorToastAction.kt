/*
 * Click handler that shows a fixed toast describing how the translator works.
 */
package com.norletia.pro.settings

import com.norletia.pro.browser.BrowserViewModel

private class TranslatorToastAction(private val vm: BrowserViewModel) : () -> Unit {
  override fun invoke() {
    vm.toast("Translator uses in-page dictionary + live translate API (never leaves the page)")
  }
}

/*
 * Click handler that only sets the shared showLang flag to true.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.MutableState

internal class LanguagePickerOpenAction(private val showLang: MutableState<Boolean>) : () -> Unit {
  override fun invoke() {
    showLang.value = true
  }
}

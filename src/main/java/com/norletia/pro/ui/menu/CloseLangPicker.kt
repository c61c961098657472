/*
 * Closes the language picker by setting its shared flag to false.
 */
package com.norletia.pro.ui.menu

import androidx.compose.runtime.MutableState

internal class CloseLangPicker(private val langPicker: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { langPicker.value = false }
}

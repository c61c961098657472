/*
 * Callable that hides the picker by setting its shared visibility flag to false.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.runtime.MutableState

/** Closes the color picker. */
internal class CloseVideoPickerAction(
    private val picker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { picker.value = false }
}

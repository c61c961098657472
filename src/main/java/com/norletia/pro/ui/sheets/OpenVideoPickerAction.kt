/*
 * Sets the shared picker flag to true; CloseVideoPickerAction and both color actions set it back
 * to false.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.runtime.MutableState

/** Opens the video-button color picker. */
internal class OpenVideoPickerAction(
    private val picker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { picker.value = true }
}

/*
 * Callable bound to one color value: it saves that color, then hides the picker.
 */
package com.norletia.pro.ui.sheets

import android.content.Context

import androidx.compose.runtime.MutableState

import com.norletia.pro.media.VideoButtonColor

/** Persist the chosen tint and close the picker. */
internal class VideoButtonColorPickAction(
    private val context: Context,
    private val color: Long,
    private val picker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        VideoButtonColor.set(context, color)
        // Cleared only after set returns, so the picker stays open if saving throws.
        picker.value = false
    }
}

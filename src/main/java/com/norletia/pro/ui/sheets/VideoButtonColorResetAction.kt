/*
 * Mirrors VideoButtonColorPickAction, with the color fixed at 0L instead of taken from a
 * constructor argument.
 */
package com.norletia.pro.ui.sheets

import android.content.Context

import androidx.compose.runtime.MutableState

import com.norletia.pro.media.VideoButtonColor

/** Store a tint of 0 and close the picker. */
internal class VideoButtonColorResetAction(
    private val context: Context,
    private val picker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        VideoButtonColor.set(context, 0L)
        // As in the pick action, a throw from set leaves the picker open.
        picker.value = false
    }
}

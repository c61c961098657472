/*
 * Replays a tap on a lifted holo by calling onIconTap with the lift's label and from value in the
 * slots where a direct icon tap passes its label and Rect.
 */
package com.norletia.pro.ui.menu

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.norletia.pro.browser.BrowserViewModel

internal class SoulMenuHoloTapAction(private val h: HoloLift, private val haptic: HapticFeedback, private val holo: MutableState<HoloLift?>, private val items: List<Triple<ImageVector, String, () -> Unit>>, private val ctxU: Application, private val recent: MutableState<List<String>>, private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() {
        // The shared arguments go in the same order as in SoulMenuIconTapAction, so the two tap
        // paths reach onIconTap alike.
        onIconTap(haptic, holo, items, ctxU, recent, vm, h.label, h.from)
    }
}

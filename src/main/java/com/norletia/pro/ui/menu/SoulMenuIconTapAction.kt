/*
 * Turns the shared menu state into a (label, Rect) tap handler that forwards both arguments to
 * onIconTap.
 */
package com.norletia.pro.ui.menu

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.norletia.pro.browser.BrowserViewModel

    /**
     * Captures the same state as SoulMenuIconLongAction and also takes the Rect given with each
     * tap, which goes to onIconTap as its last argument.
     */
    internal class SoulMenuIconTapAction(private val haptic: HapticFeedback, private val holo: MutableState<HoloLift?>, private val items: List<Triple<ImageVector, String, () -> Unit>>, private val ctxU: Application, private val recent: MutableState<List<String>>, private val vm: BrowserViewModel) : (String, Rect) -> Unit {
        override fun invoke(label: String, r: Rect) {
            // SoulMenuHoloTapAction makes the same call with a stored lift's label and from value
            // instead of live arguments.
            onIconTap(
                haptic,
                holo,
                items,
                ctxU,
                recent,
                vm,
                label,
                r
            )
        }
    }

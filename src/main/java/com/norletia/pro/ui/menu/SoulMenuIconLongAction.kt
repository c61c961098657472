/*
 * Turns the shared menu state into a (String) -> Unit long-press handler that forwards the pressed
 * label to onIconLong.
 */
package com.norletia.pro.ui.menu

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.norletia.pro.browser.BrowserViewModel

/**
 * Captures haptics, the holo lift, the menu item triples, the application, the recent list and the
 * view model, so callers supply only a label.
 */
internal class SoulMenuIconLongAction(private val haptic: HapticFeedback, private val holo: MutableState<HoloLift?>, private val items: List<Triple<ImageVector, String, () -> Unit>>, private val ctxU: Application, private val recent: MutableState<List<String>>, private val vm: BrowserViewModel) : (String) -> Unit {
    override fun invoke(label: String) {
        // Unlike the tap handlers, this passes no position to onIconLong.
        onIconLong(
            haptic,
            holo,
            items,
            ctxU,
            recent,
            vm,
            label
        )
    }
}

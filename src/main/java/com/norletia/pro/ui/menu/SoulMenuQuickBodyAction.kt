/*
 * Runs one quick menu entry: it clears the holo lift, then runs the entry by its label through
 * runMenuItem with the shared items, recent list and view model.
 */
package com.norletia.pro.ui.menu

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import com.norletia.pro.browser.BrowserViewModel

internal class SoulMenuQuickBodyAction(private val e: Triple<ImageVector, String, () -> Unit>, private val holo: MutableState<HoloLift?>, private val items: List<Triple<ImageVector, String, () -> Unit>>, private val ctxU: Application, private val recent: MutableState<List<String>>, private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() {
        // Cleared before runMenuItem runs, so no lift is left set while the item runs.
        holo.value = null
        // Passes only the label, the triple's second part; the triple's own function is not called
        // here.
        runMenuItem(items, ctxU, recent, vm, e.second)
    }
}

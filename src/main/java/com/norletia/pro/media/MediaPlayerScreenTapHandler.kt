/*
 * A single tap toggles whether the player chrome is visible, but taps are ignored while the locked
 * flag is set.
 */
package com.norletia.pro.media

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class MediaPlayerScreenTapHandler(
    private val locked: MutableState<Boolean>,
    private val chromeVisible: MutableState<Boolean>,
) : (Offset) -> Unit {
    override fun invoke(it: Offset) { if (!locked.value) chromeVisible.value = !chromeVisible.value }
}

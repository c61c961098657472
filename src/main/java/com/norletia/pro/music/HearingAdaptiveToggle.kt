/*
 * Handles the adaptive-volume switch. Turning it on starts adaptive volume only if mic() returns
 * true. Turning it off stops it and clears the flag.
 */
package com.norletia.pro.music

import android.content.Context
import androidx.compose.runtime.MutableState

internal class HearingAdaptiveToggle(
    private val mic: () -> Boolean,
    private val ctx: Context,
    private val adaptive: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        if (enabled) {
            // Only start when microphone access is available
            if (mic()) {
                AdaptiveVolume.start(ctx)
                // The flag copies AdaptiveVolume.running rather than true, so it stays false if
                // start did not get it running.
                setAdaptive(adaptive, AdaptiveVolume.running)
            }
            return
        }
        AdaptiveVolume.stop()
        setAdaptive(adaptive, false)
    }
}

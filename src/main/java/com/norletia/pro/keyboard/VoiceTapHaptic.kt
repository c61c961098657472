/*
 * Tap handler that ignores the tap Offset: an optional haptic tick, then the supplied voiceTap
 * callback.
 */
package com.norletia.pro.keyboard

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

class VoiceTapHaptic(
    private val hap: HapticFeedback,
    private val voiceTap: () -> Unit
) : (Offset) -> Unit {
    /**
     * The tick comes before voiceTap and only when NxtKb.haptic is true.
     */
    override fun invoke(p1: Offset) { if (NxtKb.haptic) hap.performHapticFeedback(HapticFeedbackType.TextHandleMove); voiceTap() }
}

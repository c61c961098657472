/*
 * Tap handler that plays a text-handle-move haptic when NxtKb.haptic is on. It then calls the
 * voice callback.
 */
package com.norletia.pro.keyboard

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

internal class VoiceTapAction(
    private val hap: HapticFeedback,
    private val voiceTap: () -> Unit
) : (Offset) -> Unit {
    override fun invoke(o: Offset) {
        if (NxtKb.haptic) hap.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        voiceTap()
    }
}

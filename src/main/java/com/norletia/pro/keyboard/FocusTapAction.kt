/*
 * Tap handler that plays a haptic tick when NxtKb.haptic is on, then passes NxtKb.close a callback
 * that clears focus.
 */
package com.norletia.pro.keyboard

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

internal class FocusTapAction(private val hap: HapticFeedback, private val focus: FocusManager) : (Offset) -> Unit {
    override fun invoke(o: Offset) {
        if (NxtKb.haptic) hap.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        // Any exception thrown by clearFocus is swallowed, so it cannot escape the tap handler.
        NxtKb.close { try { focus.clearFocus(true) } catch (e: Throwable) {} }
    }
}

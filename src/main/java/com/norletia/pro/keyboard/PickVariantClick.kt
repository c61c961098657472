/*
 * Click handler for variant i of pop: an optional haptic tick, then NxtKb.pickVariant with the
 * context and that string.
 */
package com.norletia.pro.keyboard

import android.content.Context
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

class PickVariantClick(
    private val hap: HapticFeedback,
    private val ctx: Context,
    private val pop: List<String>,
    private val i: Int
) : () -> Unit {
    /**
     * The tick fires only while NxtKb.haptic is true and before the pick; i must index into pop.
     */
    override fun invoke() { if (NxtKb.haptic) hap.performHapticFeedback(HapticFeedbackType.TextHandleMove); NxtKb.pickVariant(ctx, pop[i]) }
}

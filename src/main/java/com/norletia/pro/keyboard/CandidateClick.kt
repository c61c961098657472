/*
 * Click handler for one candidate chip: an optional haptic tick, then NxtKb.pickCandidate with
 * candidate i.
 */
package com.norletia.pro.keyboard

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

class CandidateClick(
    private val hap: HapticFeedback,
    private val cands: List<Pinyin.Cand>,
    private val i: Int
) : () -> Unit {
    /**
     * The tick fires only while NxtKb.haptic is true and before the pick; i must index into cands.
     */
    override fun invoke() { if (NxtKb.haptic) hap.performHapticFeedback(HapticFeedbackType.TextHandleMove); NxtKb.pickCandidate(cands[i]) }
}

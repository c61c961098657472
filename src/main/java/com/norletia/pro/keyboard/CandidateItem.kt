/*
 * Renders lazy-list item i as a Chip that shows candidate i's text and clicks through a
 * CandidateClick for that index.
 */
package com.norletia.pro.keyboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.hapticfeedback.HapticFeedback

class CandidateItem(
    private val cands: List<Pinyin.Cand>,
    private val hap: HapticFeedback
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // The scope argument is unused, and the tag embeds the index, for example nxtkb_cand_3.
        Chip(cands[i].text, "nxtkb_cand_$i", CandidateClick(hap, cands, i))
    }
}

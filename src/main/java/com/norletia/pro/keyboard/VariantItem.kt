/*
 * Renders lazy-list item i as a Chip labelled pop[i] that clicks through a PickVariantClick for
 * that index.
 */
package com.norletia.pro.keyboard

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.hapticfeedback.HapticFeedback

class VariantItem(
    private val pop: List<String>,
    private val hap: HapticFeedback,
    private val ctx: Context
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // Each call builds a new PickVariantClick over the same list, haptics and context; index 0
        // gets the tag nxtkb_var_0.
        Chip(pop[i], "nxtkb_var_$i", PickVariantClick(hap, ctx, pop, i))
    }
}

/*
 * Writes the new boolean into the given Compose state first, then persists it through
 * Usage.setEnabled with the stored context.
 */
package com.norletia.pro.license

import android.content.Context
import androidx.compose.runtime.MutableState

internal class SubscriptionToggleAction(
        private val ctx: Context,
        private val onState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(next: Boolean) {
        onState.value = next
        Usage.setEnabled(ctx, next)
    }
}

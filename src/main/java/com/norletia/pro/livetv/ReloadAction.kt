/*
 * Reload callback that launches a forced LiveTv.load in the given scope and returns without
 * waiting for it to finish.
 */
package com.norletia.pro.livetv

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ReloadAction(private val scope: CoroutineScope, private val ctx: Context) : () -> Unit {
    override fun invoke() {
        scope.launch { LiveTv.load(ctx, force = true) }
    }
}

/*
 * Each call launches a forced live TV load in the given scope and returns without waiting.
 */
package com.norletia.pro.livetv

import kotlinx.coroutines.launch

internal class LiveTvLoadLauncher(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val ctx: android.content.Context,
) : () -> Unit {
    override fun invoke() {
        scope.launch { LiveTv.load(ctx, force = true) }
    }
}

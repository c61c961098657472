/*
 * Callback that stores the new flag in the vk state, then passes the same value to
 * HabitFlow.setVolKey with ctx.
 */
package com.norletia.pro.smart

import android.content.Context
import androidx.compose.runtime.MutableState

internal class VolumeKeyToggle(
    private val ctx: Context,
    private val vk: MutableState<Boolean>
) : ((Boolean) -> Unit) {
    override fun invoke(on: Boolean) { vk.value = on; HabitFlow.setVolKey(ctx, on) }
}

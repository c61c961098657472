/*
 * Flips the global switch. The Compose state is updated first, then the value goes to
 * HabitFlow.setGlobal along with the context.
 */
package com.norletia.pro.smart

import android.content.Context
import androidx.compose.runtime.MutableState

class HabitGlobalToggle(private val ctx: Context, private val globalState: MutableState<Boolean>) : Function1<Boolean, Unit> {
    override fun invoke(v: Boolean) {
        globalState.value = v
        HabitFlow.setGlobal(ctx, v)
    }
}

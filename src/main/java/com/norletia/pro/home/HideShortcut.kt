/*
 * Hides shortcut nm through HomeOrder.hide first, then sets askRemove to null so no shortcut name
 * stays pending.
 */
package com.norletia.pro.home

import android.content.Context
import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
internal class HideShortcut(private val hoCtx: Context, private val nm: String, private val askRemove: MutableState<String?>) : () -> Unit {
    override fun invoke() { HomeOrder.hide(hoCtx, nm); askRemove.value = null }
}

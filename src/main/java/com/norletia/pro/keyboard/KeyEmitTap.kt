/*
 * Tap handler that sends its fixed key string to the tap callback.
 */
package com.norletia.pro.keyboard

import androidx.compose.ui.geometry.Offset

internal class KeyEmitTap(private val tap: (String) -> Unit, private val k: String) : (Offset) -> Unit {
    override fun invoke(o: Offset) = tap(k)
}

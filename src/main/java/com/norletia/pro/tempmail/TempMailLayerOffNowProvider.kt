/*
 * Reads the current value of the held Boolean state each time it is called.
 */
package com.norletia.pro.tempmail

import androidx.compose.runtime.State

internal class TempMailLayerOffNowProvider(private val offNowDelegate: State<Boolean>) :
    () -> Boolean {
    override fun invoke(): Boolean = offNowDelegate.value
}

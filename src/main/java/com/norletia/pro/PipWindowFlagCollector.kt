/*
 * Adds FLAG_SECURE to the activity window on true and clears it on false, with runCatching
 * dropping any error the window raises.
 */
package com.norletia.pro

import android.view.WindowManager

import kotlinx.coroutines.flow.FlowCollector

internal class PipWindowFlagCollector(private val activity: MainActivity) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        runCatching {
            if (value) activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}

/*
 * Each call passes the stored context to HomeOrder.restoreAll.
 */
package com.norletia.pro.home

import android.content.Context

@Suppress("FunctionName")
internal class RestoreShortcuts(private val hoCtx: Context) : () -> Unit {
    override fun invoke() { HomeOrder.restoreAll(hoCtx) }
}

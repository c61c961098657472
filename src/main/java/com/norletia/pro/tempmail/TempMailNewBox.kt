/*
 * Wraps the top-level newBox function as a `() -> Unit`, fixing its six arguments when the object
 * is built, so callers can trigger it with no arguments.
 */
package com.norletia.pro.tempmail

import android.content.Context
import kotlinx.coroutines.CoroutineScope

/** Calls [newBox] with the captured state. */
internal class TempMailNewBox(
    private val ui: TempMailUi,
    private val offline: Boolean,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val toast: (String) -> Unit,
    private val onPaste: (String) -> Unit,
) : () -> Unit {

    override fun invoke() {
        newBox(ui, offline, scope, ctx, toast, onPaste)
    }
}

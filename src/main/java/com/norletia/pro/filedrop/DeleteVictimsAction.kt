/*
 * Clears the pending delete confirmation, then deletes the items in a coroutine and publishes the
 * outcome: the selection is emptied, a counter is bumped and a status message is set.
 */
package com.norletia.pro.filedrop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Captured-Compose-state lambdas extracted from the Compose bodies

internal class DeleteVictimsAction(
    private val fdScope: CoroutineScope,
    private val confirmDel: androidx.compose.runtime.MutableState<List<com.norletia.pro.filedrop.FileDrop.Item>?>,
    private val ctx: android.content.Context,
    private val victims: List<com.norletia.pro.filedrop.FileDrop.Item>,
    private val sel: androidx.compose.runtime.MutableState<List<String>>,
    private val tick: androidx.compose.runtime.MutableIntState,
    private val delMsg: androidx.compose.runtime.MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Cleared before the coroutine starts, so the confirmation state resets at once rather
        // than after deletion finishes.
        confirmDel.value = null
        fdScope.launch {
            val (ok, failed) = com.norletia.pro.filedrop.FileDrop.deleteItems(ctx, victims)
            sel.value = emptyList()
            // Bumping tick lets any reader of it react once deletion is done; for example, ok=3
            // and failed=1 yields "Deleted 3 · 1 couldn't be deleted …".
            tick.intValue++
            delMsg.value = if (failed == 0) "Deleted $ok"
            else "Deleted $ok · $failed couldn't be deleted (Android protects files other apps own)"
        }
    }
}

/*
 * Wraps the drop-to-page step as a no-argument callback, holding the chosen items, scope, context
 * and callbacks until it is invoked.
 */
package com.norletia.pro.filedrop

import kotlinx.coroutines.CoroutineScope

// Captured-Compose-state lambdas extracted from the Compose bodies

internal class DropToPageAction(
    private val chosen: List<com.norletia.pro.filedrop.FileDrop.Item>,
    private val fdScope: CoroutineScope,
    private val multiple: Boolean,
    private val onClose: () -> Unit,
    private val ctx: android.content.Context,
    private val drop: (List<com.norletia.pro.filedrop.FileDrop.Item>, Float?, Float?) -> Unit
) : () -> Unit {
    override fun invoke() {
        // All work is delegated to fileDropWindowDropToPage, with the captured values passed
        // unchanged in constructor order.
        com.norletia.pro.filedrop.fileDropWindowDropToPage(chosen, fdScope, multiple, onClose, ctx, drop)
    }
}

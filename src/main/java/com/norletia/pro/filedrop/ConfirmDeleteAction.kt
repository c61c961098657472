/*
 * Stages only the deletable subset of the chosen items as the list awaiting delete confirmation.
 */
package com.norletia.pro.filedrop

// Captured-Compose-state lambdas extracted from the Compose bodies

internal class ConfirmDeleteAction(
    private val chosen: List<com.norletia.pro.filedrop.FileDrop.Item>,
    private val confirmDel: androidx.compose.runtime.MutableState<List<com.norletia.pro.filedrop.FileDrop.Item>?>
) : () -> Unit {
    override fun invoke() {
                val v = chosen.filter(com.norletia.pro.filedrop.FileDrop::deletable)
                // Null is stored rather than an empty list, so the state stays cleared when
                // nothing qualifies.
                confirmDel.value = v.ifEmpty { null }
            }
}

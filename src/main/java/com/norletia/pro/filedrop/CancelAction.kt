package com.norletia.pro.filedrop

// Captured-Compose-state lambdas extracted from the Compose bodies

internal class CancelAction(
    private val pickMode: Boolean,
    private val onClose: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // In pick mode a null answer is sent before onClose, so cancelling still yields a result.
        if (pickMode) com.norletia.pro.filedrop.FileDrop.answer(null)
        onClose()
    }
}

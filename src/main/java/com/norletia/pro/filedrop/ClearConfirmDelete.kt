package com.norletia.pro.filedrop

// Captured-Compose-state lambdas extracted from the Compose bodies

internal class ClearConfirmDelete(
    private val confirmDel: androidx.compose.runtime.MutableState<List<com.norletia.pro.filedrop.FileDrop.Item>?>
) : () -> Unit {
    override fun invoke() {
                    // Dropping the pending list dismisses the confirmation without deleting
                    // anything.
                    confirmDel.value = null
                }
}

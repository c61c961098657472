package com.norletia.pro.settings

import androidx.compose.runtime.MutableState

/** Closes the confirmation sheet without acting. */
private class DismissConfirmAction(private val confirmDelete: MutableState<Boolean>) : () -> Unit {
    /**
     * Only hides the sheet; nothing is removed or deleted.
     */
    override fun invoke() { confirmDelete.value = false }
}

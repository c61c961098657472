package com.norletia.pro.account

import androidx.compose.runtime.MutableState

/** Dismiss the delete confirm dialog without acting. */
internal class AccountSheetDismissConfirm(
    private val confirmDelete: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Only clears the flag; busy, msg and the user are left as they are.
     */
    override fun invoke() {
        confirmDelete.value = false
    }
}

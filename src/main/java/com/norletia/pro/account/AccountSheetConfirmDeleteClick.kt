/*
 * Click handler that only sets the shared delete-confirmation flag to true; it deletes nothing
 * itself.
 */
package com.norletia.pro.account

import androidx.compose.runtime.MutableState

private class AccountSheetConfirmDeleteClick(
    private val confirmDeleteState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        confirmDeleteState.value = true
    }
}

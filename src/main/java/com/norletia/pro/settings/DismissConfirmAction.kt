package com.norletia.pro.settings

import androidx.compose.runtime.MutableState

/** Closes the confirmation sheet without acting. */
internal class DismissConfirmAction(
    private val confirmMulti: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Only hides the confirm dialog; nothing is removed or deleted, and the selection stays as it was.
     */
    override fun invoke() { confirmMulti.value = false }
}

package com.norletia.pro.settings

import androidx.compose.runtime.MutableState

internal class DismissConfirmAction(
    private val confirmMulti: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // This only hides the confirm dialog; the selection stays as it was.
        confirmMulti.value = false
    }
}

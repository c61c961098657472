package com.norletia.pro.downloads

import androidx.compose.runtime.MutableState

/** Back to viewing: dismisses the risk warning. */
internal class DismissRiskAction(
    private val askRiskState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Only hides the warning; the prompt stays open and no download starts.
        askRiskState.value = false
    }
}

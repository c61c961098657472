package com.norletia.pro.settings

import androidx.compose.runtime.MutableState

internal class OpenFilterAction(
    private val filterOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // CloseFilterAction and SelectFilterAction are what set this back to false.
        filterOpen.value = true
    }
}

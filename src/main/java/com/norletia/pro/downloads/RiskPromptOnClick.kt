package com.norletia.pro.downloads

import androidx.compose.runtime.MutableState

/** Asks for risk confirmation unless a download is already in progress. */
private class RiskPromptOnClick(
    private val busy: MutableState<Boolean>,
    private val askRisk: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Ignored while busy, so the risk prompt cannot open during a running download.
        if (!busy.value) askRisk.value = true
    }
}

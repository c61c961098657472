package com.norletia.pro.home

import androidx.compose.runtime.MutableState

import com.norletia.pro.browser.BrowserViewModel

/** Voice status messages → a soft status line + stop listening. */
internal class VoiceSoftStatus(
    private val vm: BrowserViewModel,
    private val listeningState: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(message: String) {
        // Any status message, error or not, ends listening after it is shown.
        vm.softStatus(message)
        listeningState.value = false
    }
}

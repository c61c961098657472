/*
 * Ends a voice session with its final text. Listening stops first, then the text is tried as a
 * command and goes to the address bar otherwise.
 */
package com.norletia.pro.home

import com.norletia.pro.browser.updateAddress
import com.norletia.pro.browser.handleVoiceCommand
import androidx.compose.runtime.MutableState

import com.norletia.pro.browser.BrowserViewModel

/** Final voice-command result: stop listening, run it as a command/search. */
internal class VoiceCommandResult(
    private val vm: BrowserViewModel,
    private val listeningState: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        // Listening is cleared before the text is handled, whatever the outcome.
        listeningState.value = false
        if (!vm.handleVoiceCommand(text)) vm.updateAddress(text)
    }
}

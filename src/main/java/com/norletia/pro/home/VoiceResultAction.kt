/*
 * Result handler for voice input: it clears the listening flag first, then tries the text as a
 * voice command. The text goes into the address only when handleVoiceCommand returns false.
 */
package com.norletia.pro.home

import com.norletia.pro.browser.updateAddress
import com.norletia.pro.browser.handleVoiceCommand
import androidx.compose.runtime.MutableState

import com.norletia.pro.browser.BrowserViewModel

private class VoiceResultAction(
    private val vm: BrowserViewModel,
    private val listening: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        listening.value = false
        if (!vm.handleVoiceCommand(it)) vm.updateAddress(it)
    }
}

/*
 * Error handler for voice input: shows the message as a soft status, then clears the listening
 * flag.
 */
package com.norletia.pro.home

import androidx.compose.runtime.MutableState

import com.norletia.pro.browser.BrowserViewModel

private class VoiceErrorAction(
    private val vm: BrowserViewModel,
    private val listening: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        vm.softStatus(it)
        listening.value = false
    }
}

package com.norletia.pro.home

import com.norletia.pro.browser.submitAddressOrSearch
import com.norletia.pro.browser.updateAddress
import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.voice.SpeechToText

/**
 * Tapping while listening only stops capture. If speech is null, hasPermission is not true, so
 * this asks for microphone permission instead. A recognised result runs as a voice command, or
 * else fills the address, and both callbacks clear listening.
 */
@Suppress("FunctionName")
internal class VoiceSearchClick(private val speech: SpeechToText?, private val state: BrowserUiState,
    private val micPermission: ManagedActivityResultLauncher<String, Boolean>, private val listening: MutableState<Boolean>,
    private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() {
        if (listening.value) { speech?.stop(); listening.value = false; return }
        if (speech?.hasPermission() == true) { listening.value = true; speech.start(state.languageCode, onResult = VoiceCommandResult(vm, listening), onError = { listening.value = false }) } else micPermission.launch(Manifest.permission.RECORD_AUDIO)
    }
}

package com.norletia.pro.ui.components

import androidx.compose.runtime.MutableState

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.submitFloatingSearch

/**
 * Voice recognition result: shown in the field and submitted as a search when not blank.
 */
class VoiceResultSubmit(
    private val vm: BrowserViewModel,
    private val listening: MutableState<Boolean>,
    private val q: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        // Listening ends before any submit; blank results stay in the field unsearched, and only
        // the submitted query is trimmed.
        listening.value = false
        q.value = text
        if (text.isNotBlank()) {
            vm.submitFloatingSearch(text.trim())
        }
    }
}

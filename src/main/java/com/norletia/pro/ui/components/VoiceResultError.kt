/*
 * Reports voice recognition error text through softStatus, then clears the listening flag.
 */
package com.norletia.pro.ui.components

import androidx.compose.runtime.MutableState

import com.norletia.pro.browser.BrowserViewModel

class VoiceResultError(private val vm: BrowserViewModel, private val listening: MutableState<Boolean>) : (String) -> Unit {
    override fun invoke(text: String) {
        vm.softStatus(text)
        listening.value = false
    }
}

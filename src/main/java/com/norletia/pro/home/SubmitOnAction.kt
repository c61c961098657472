package com.norletia.pro.home

import com.norletia.pro.browser.submitAddressOrSearch
import androidx.compose.foundation.text.KeyboardActionScope

import com.norletia.pro.browser.BrowserViewModel

/** Runs the entered address/query when the IME Go/Search action is pressed. */
internal class SubmitOnAction(private val vm: BrowserViewModel) : (KeyboardActionScope) -> Unit {
    /**
     * The keyboard scope is ignored; nothing from the action event reaches the submit.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") keyboardScope: KeyboardActionScope) = vm.submitAddressOrSearch()
}

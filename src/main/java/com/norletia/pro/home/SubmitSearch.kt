/*
 * Each call runs the submitAddressOrSearch extension on the stored view model.
 */
package com.norletia.pro.home

import com.norletia.pro.browser.submitAddressOrSearch
import com.norletia.pro.browser.BrowserViewModel

@Suppress("FunctionName")
internal class SubmitSearch(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() { vm.submitAddressOrSearch() }
}

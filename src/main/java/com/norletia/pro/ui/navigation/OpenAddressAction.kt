package com.norletia.pro.ui.navigation

import com.norletia.pro.browser.BrowserViewModel

import org.json.JSONObject
import com.norletia.pro.browser.submitAddressOrSearch
import com.norletia.pro.browser.runPageJs

/** Address entry: on Home → search/navigate via the VM; mid-page → set location.href in the page. */
class OpenAddressAction(private val vm: BrowserViewModel) : (String) -> Unit {
    override fun invoke(u: String) {
        // Off Home, JSONObject.quote escapes quotes and backslashes so the input stays one JS
        // string literal.
        if (vm.state.value.showHome) vm.submitAddressOrSearch(u)
        else vm.runPageJs("location.href=" + JSONObject.quote(u) + ";")
    }
}

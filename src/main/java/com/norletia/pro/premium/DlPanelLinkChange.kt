/*
 * Copies each new text-field value straight into the shared link state, unfiltered.
 */
package com.norletia.pro.premium

import androidx.compose.runtime.MutableState

internal class DlPanelLinkChange(private val link: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        link.value = it
    }
}

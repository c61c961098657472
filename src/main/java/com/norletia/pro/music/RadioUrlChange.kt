/*
 * Text-field change handler that writes each edited string into the radio URL state as it is.
 */
package com.norletia.pro.music

import androidx.compose.runtime.MutableState

internal class RadioUrlChange(
    private val url: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        setRadioUrl(url, it)
    }
}

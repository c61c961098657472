/*
 * Writes whatever text it receives straight into the query state.
 */
package com.norletia.pro.ui.components

import androidx.compose.runtime.MutableState

class VoiceQueryUpdate(private val q: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        q.value = text
    }
}

/*
 * Language chip tap: if a language is already set it is cleared; otherwise the language picker is
 * opened.
 */
package com.norletia.pro.livetv

import androidx.compose.runtime.MutableState

internal class LanguageChipAction(private val filter: MutableState<LiveTv.Filter>, private val pick: MutableState<Pick?>) : () -> Unit {
    override fun invoke() {
        if (filter.value.language != null) filter.value = filter.value.copy(language = null) else pick.value = Pick.LANGUAGE
    }
}

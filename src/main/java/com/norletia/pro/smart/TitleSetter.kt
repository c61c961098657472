package com.norletia.pro.smart

import androidx.compose.runtime.MutableState

/**
 * Stores the raw text; SaveAndStartAction trims it only for the saved-habit lookup.
 */
internal class TitleSetter(private val t: MutableState<String>) : ((String) -> Unit) {
    override fun invoke(it: String) { t.value = it }
}

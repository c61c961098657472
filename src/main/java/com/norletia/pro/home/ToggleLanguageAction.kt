/*
 * Stores flip of the current language set and this code, and an empty result becomes "en" on
 * Apply.
 */
package com.norletia.pro.home

import androidx.compose.runtime.MutableState

internal class ToggleLanguageAction(
    private val code: String,
    private val langs: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() { langs.value = flip(langs.value, code) }
}

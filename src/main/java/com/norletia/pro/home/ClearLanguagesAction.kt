/*
 * Empties the language pick, and Apply then saves "en" in its place.
 */
package com.norletia.pro.home

import androidx.compose.runtime.MutableState

internal class ClearLanguagesAction(private val langs: MutableState<Set<String>>) : () -> Unit {
    override fun invoke() { langs.value = emptySet() }
}

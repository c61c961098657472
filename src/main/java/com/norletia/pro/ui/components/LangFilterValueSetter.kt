/*
 * A callback that stores each string it receives in the language filter state, replacing the
 * previous value.
 */
package com.norletia.pro.ui.components

import androidx.compose.runtime.MutableState

private class LangFilterValueSetter(private val langFilter: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        langFilter.value = it
    }
}

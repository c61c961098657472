/*
 * A callback that overwrites the typed text state with each string it receives.
 */
package com.norletia.pro.ui.components

import androidx.compose.runtime.MutableState

private class TypedValueSetter(private val typed: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        typed.value = it
    }
}

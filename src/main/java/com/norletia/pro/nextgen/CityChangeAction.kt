/*
 * Text-change callback that writes each new string into the shared city state.
 */
package com.norletia.pro.nextgen

import androidx.compose.runtime.MutableState

private class CityChangeAction(
    private val city: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        city.value = it
    }
}

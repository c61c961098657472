/*
 * Change handler that writes each new string it receives into v.
 */
package com.norletia.pro.smart

import androidx.compose.runtime.MutableState

internal class SetVAction(private val v: MutableState<String>) : (String) -> Unit {
    override operator fun invoke(it: String) {
        v.value = it
    }
}

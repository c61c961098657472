/*
 * Callback that writes each new detail string into the shared MutableState d.
 */
package com.norletia.pro.smart

import androidx.compose.runtime.MutableState

internal class DetailSetter(private val d: MutableState<String>) : ((String) -> Unit) {
    override fun invoke(it: String) { d.value = it }
}

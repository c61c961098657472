/*
 * Writes each string it receives straight into the shared filter state, unchanged.
 */
package com.norletia.pro.home

import androidx.compose.runtime.MutableState

internal class NewsFilterChangeAction(private val filter: MutableState<String>) : (String) -> Unit {
    override fun invoke(v: String) { filter.value = v }
}

package com.norletia.pro.ott

import androidx.compose.runtime.MutableState

/** Cap the search query at 40 characters. */
class OttHubScreenQueryChange(private val queryState: MutableState<String>) : (String) -> Unit {
    /**
     * Longer input is cut, not rejected: 45 typed characters keep the first 40.
     */
    override fun invoke(it: String) { queryState.value = it.take(40) }
}

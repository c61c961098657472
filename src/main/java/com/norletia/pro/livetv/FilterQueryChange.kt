/*
 * Search-text callback that copies the filter with the new query and leaves every other field
 * unchanged.
 */
package com.norletia.pro.livetv

import androidx.compose.runtime.MutableState

internal class FilterQueryChange(private val filter: MutableState<LiveTv.Filter>) : (String) -> Unit {
    override fun invoke(it: String) {
        filter.value = filter.value.copy(query = it)
    }
}

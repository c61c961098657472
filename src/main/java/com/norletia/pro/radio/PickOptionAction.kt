/*
 * Applies one chosen option code to the shared radio filter, then closes the picker by nulling the
 * pick state.
 */
package com.norletia.pro.radio

import androidx.compose.runtime.MutableState

internal class PickOptionAction(
    private val pick: Pick,
    private val code: String,
    private val filterState: MutableState<Radio.Filter>,
    private val pickState: MutableState<Pick?>,
) : Function0<Unit> {
    override fun invoke() {
        val next =
            when (pick) {
                Pick.COUNTRY -> filterState.value.copy(countryCode = code)
                // States are only offered for India.
                Pick.STATE -> filterState.value.copy(countryCode = "IN", state = code)
                Pick.REGION -> filterState.value.copy(region = code)
                Pick.LANGUAGE -> filterState.value.copy(language = code)
                Pick.TAG -> filterState.value.copy(tag = code)
                // SORT codes must be exact Radio.Sort constant names; valueOf throws
                // IllegalArgumentException for any other string.
                Pick.SORT -> filterState.value.copy(sort = Radio.Sort.valueOf(code))
                // BITRATE codes are parsed as Int, so a non-numeric code throws
                // NumberFormatException.
                Pick.BITRATE -> filterState.value.copy(minBitrate = code.toInt())
            }
        filterState.value = next
        pickState.value = null
    }
}

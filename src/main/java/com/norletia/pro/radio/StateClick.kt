/*
 * Acts on a state chip tap: a set state is cleared and the country is kept; otherwise pick becomes
 * STATE.
 */
package com.norletia.pro.radio

import androidx.compose.runtime.MutableState

internal class StateClick(
    private val filter: MutableState<Radio.Filter>,
    private val pick: MutableState<Pick>,
) : () -> Unit {
    override fun invoke() {
        if (filter.value.state != null) {
            filter.value = filter.value.copy(state = null)
        } else {
            pick.value = Pick.STATE
        }
    }
}

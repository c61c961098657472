/*
 * Change handler that copies each new boolean straight into sureState.
 */
package com.norletia.pro.privacy

import androidx.compose.runtime.MutableState

internal class SureToggle(private val sureState: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) { sureState.value = v }
}

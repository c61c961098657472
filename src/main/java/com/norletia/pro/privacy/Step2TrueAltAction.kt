/*
 * Has the same effect as Step2TrueAction: it writes true into step2State.
 */
package com.norletia.pro.privacy

import androidx.compose.runtime.MutableState

internal class Step2TrueAltAction(private val step2State: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { step2State.value = true }
}

/*
 * Click handler that sets the shared step2State value to false.
 */
package com.norletia.pro.privacy

import androidx.compose.runtime.MutableState

internal class Step2FalseAction(private val step2State: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { step2State.value = false }
}

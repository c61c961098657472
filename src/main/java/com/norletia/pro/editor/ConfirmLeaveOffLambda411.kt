package com.norletia.pro.editor

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

/**
 * Clears the leave-confirmation flag; repeated calls keep it false.
 */
private class ConfirmLeaveOffLambda411(private val confirmLeave: MutableState<Boolean>):Lambda<Unit>(0), () -> Unit{
    override fun invoke(){
        confirmLeave.value = false
    }
}

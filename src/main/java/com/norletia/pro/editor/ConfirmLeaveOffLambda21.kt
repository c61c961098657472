package com.norletia.pro.editor

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

/**
 * Sets confirmLeave to false; calling it when already false leaves it false.
 */
private class ConfirmLeaveOffLambda21(private val confirmLeave: MutableState<Boolean>):Lambda<Unit>(0), () -> Unit{
    override fun invoke(){
        confirmLeave.value = false
    }
}

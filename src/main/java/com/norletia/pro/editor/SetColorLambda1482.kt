package com.norletia.pro.editor

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

/**
 * Int callback that assigns its argument to the color state without conversion.
 */
private class SetColorLambda1482(private val color: MutableState<Int>):Lambda<Unit>(1), (Int) -> Unit{
    override fun invoke(it: Int){
        color.value = it
    }
}

package com.norletia.pro.editor

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

/**
 * Int callback that stores the received color as given, with no conversion.
 */
private class SetColorLambda1452(private val color: MutableState<Int>):Lambda<Unit>(1), (Int) -> Unit{
    override fun invoke(it: Int){
        color.value = it
    }
}

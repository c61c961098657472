package com.norletia.pro.editor

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

/**
 * Int callback that stores its color argument as given; any Int is accepted.
 */
private class SetColorLambda1462(private val color: MutableState<Int>):Lambda<Unit>(1), (Int) -> Unit{
    override fun invoke(it: Int){
        color.value = it
    }
}

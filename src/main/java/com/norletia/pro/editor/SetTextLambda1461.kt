package com.norletia.pro.editor

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

/**
 * String callback that stores each edit as the full new text value.
 */
private class SetTextLambda1461(private val text: MutableState<String>):Lambda<Unit>(1), (String) -> Unit{
    override fun invoke(it: String){
        text.value = it
    }
}

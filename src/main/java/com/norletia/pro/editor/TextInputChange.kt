/*
 * Replaces the captured text state with each new string received, including an empty one.
 */
package com.norletia.pro.editor

import androidx.compose.runtime.MutableState

internal class TextInputChange(private val text: MutableState<String>): (String) -> Unit{
    override fun invoke(it: String){
        text.value = it
    }
}

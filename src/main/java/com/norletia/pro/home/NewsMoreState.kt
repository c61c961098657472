/*
 * Factory whose every call returns a new MutableState that starts as false, so each caller gets a
 * separate state.
 */
package com.norletia.pro.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object NewsMoreState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> {
        return mutableStateOf(false)
    }
}

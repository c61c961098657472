/*
 * Creates an empty query state; each call returns a new, independent MutableState.
 */
package com.norletia.pro.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

class QueryStateFactory : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}

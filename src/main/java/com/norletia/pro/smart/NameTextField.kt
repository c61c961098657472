/*
 * Single-line outlined field bound both ways to the shared name state: it shows the current value
 * and writes each edit back.
 */
package com.norletia.pro.smart

import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class NameTextField(private val nm: MutableState<String>) {
    @Composable
        fun Content() {
    val nmv = nm.value
    OutlinedTextField(value = nmv, onValueChange = { nm.value = it },
        singleLine = true)
}
}

/*
 * Renders the title-layout menu label from the shared flag, naming the mode a tap would switch to
 * rather than the current one.
 */
package com.norletia.pro.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue

@Composable
internal fun SingleLineLabelContent(singleLineState: MutableState<Boolean>) {
    val singleLine by singleLineState
    Text(if (singleLine) "Multi-line titles" else "Single-line titles")
}

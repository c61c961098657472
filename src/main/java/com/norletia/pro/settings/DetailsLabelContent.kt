/*
 * Renders the details menu label from the shared flag, naming what a tap would do: Hide while
 * details show, Show otherwise.
 */
package com.norletia.pro.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue

@Composable
internal fun DetailsLabelContent(showDetailState: MutableState<Boolean>) {
    val showDetail by showDetailState
    Text(if (showDetail) "Hide details" else "Show details")
}

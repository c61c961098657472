/*
 * Button label showing "Finding…" while busy is true and "Use city" otherwise. Reading busy.value
 * recomposes it on change.
 */
package com.norletia.pro.nextgen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.WeatherSetupButtonLabel(busy: MutableState<Boolean>) {
    Text((if (busy.value) "Finding…" else "Use city"))
}

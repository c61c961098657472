/*
 * Composable label for the toggle row that shows "Disable" when on is true and "Enable" otherwise.
 */
package com.norletia.pro.extensions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class ToggleLabel(private val on: Boolean) {
    @Composable
    fun RowScope.Label() {
        val on = this@ToggleLabel.on
        Text(if (on) "Disable" else "Enable")
    }
}

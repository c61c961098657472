/*
 * Shows the check button's label: "Checking…" while the shared checking flag is true, and "Check
 * now" otherwise.
 */
package com.norletia.pro.nextgen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class CheckButtonLabel(private val checkingState: androidx.compose.runtime.MutableState<Boolean>) {
    @Composable
    fun androidx.compose.foundation.layout.RowScope.Label() {
        Text(if (checkingState.value) "Checking…" else "Check now")
    }
}

/*
 * Composable button label that shows "Save & Continue" while loopOn is true and "Save" otherwise.
 */
package com.norletia.pro.smart

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SaveButtonText(private val loopOn: MutableState<Boolean>) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Reading loopOn.value inside the composable makes Compose redraw the label whenever that
        // state changes.
        Text(if (loopOn.value) "Save & Continue" else "Save")
    }
}

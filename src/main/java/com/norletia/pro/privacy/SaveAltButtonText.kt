/*
 * Draws a "Save" label in the given colour at normal weight, where SaveButtonText draws it bold.
 */
package com.norletia.pro.privacy

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class SaveAltButtonText(private val red: Color) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text("Save", color = red)

}
}

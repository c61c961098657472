/*
 * Draws a bold "Save" label in the given colour; the row scope passed in is not used.
 */
package com.norletia.pro.privacy

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

internal class SaveButtonText(private val red: Color) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text("Save", color = red, fontWeight = FontWeight.Bold)

}
}

/*
 * Draws the bold "Agree" label for a dialog button row in the colour passed in; the row scope
 * receiver is not used.
 */
package com.norletia.pro.privacy

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

internal class AgreeButtonText(private val red: Color) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text("Agree", color = red, fontWeight = FontWeight.Bold)

}
}

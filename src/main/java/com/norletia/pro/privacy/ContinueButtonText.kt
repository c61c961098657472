/*
 * Draws the "Continue Anyway" label in the given colour at normal weight; the row scope passed in
 * is not used.
 */
package com.norletia.pro.privacy

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class ContinueButtonText(private val red: Color) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text("Continue Anyway", color = red)

}
}

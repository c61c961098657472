/*
 * Bold label for the alert's safe button, drawn in the theme accent colour.
 */
package com.norletia.pro.privacy

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.norletia.pro.ui.theme.Glass

internal class ProceedLabelText(private val al: HarmGuard.Alert) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Reads "Go back (safe)" only when onProceed is set and canProceed is true; a null
        // onProceed or a false canProceed gives "OK".
        Text(if (al.onProceed != null && al.canProceed) "Go back (safe)" else "OK", color = Glass.accent, fontWeight = FontWeight.Bold)

}
}

/*
 * Row content labelling one secure-DNS mode, marked as chosen or not by the flag given at
 * construction.
 */
package com.norletia.pro.ui.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.norletia.pro.net.SecureDns

/** "● selected" option label (lambda-hoist). */
class SecureDnsOptionLabel(private val selected: Boolean, private val mode: SecureDns.Mode) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // When selected, shows "●", a space and the mode label in bold; otherwise "○", a space and
        // the label at normal weight.
        Text((if (selected) "●" else "○") + " " + mode.label,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
    }
}

/*
 * Draws the semibold Close label in the account accent colour; callable only from inside a
 * RowScope.
 */
package com.norletia.pro.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
private fun RowScope.AccountSheetCloseText(ac: AccountTheme.Colors) {
    Text("Close", color = ac.accent, fontWeight = FontWeight.SemiBold)
}

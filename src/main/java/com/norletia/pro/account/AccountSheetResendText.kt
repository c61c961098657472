/*
 * Draws the Resend label in the account accent colour, at normal weight, within a row.
 */
package com.norletia.pro.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.AccountSheetResendText(ac: AccountTheme.Colors) {
    Text("Resend", color = ac.accent)
}

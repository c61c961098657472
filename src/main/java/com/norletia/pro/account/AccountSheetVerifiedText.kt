package com.norletia.pro.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.AccountSheetVerifiedText(ac: AccountTheme.Colors) {
    // Uses the accent colour at default weight, like Resend.
    Text("I verified", color = ac.accent)
}

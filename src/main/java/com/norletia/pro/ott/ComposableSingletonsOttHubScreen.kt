/*
 * Holds one fixed grid-item body that shows a faint notice about official sites and DRM. As a
 * top-level value it is built once and reused wherever a lazy grid passes it as item content.
 */
package com.norletia.pro.ott

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * White at alpha 0.45, 11 sp text and 10 dp top padding keep the notice visually below the grid
 * items above it.
 */
internal val `lambda-1`: @Composable  LazyGridItemScope.() -> Unit = {
    Text(
        "Official sites only. Sign-in, subscriptions and DRM are handled by each service \u2014 NxT PrO never bypasses DRM.",
        color = Color.White.copy(alpha = 0.45f),
        fontSize = 11.sp,
        modifier = Modifier.padding(top = 10.dp)
    )
}

/*
 * Draws a small rounded "C" plus container-number badge for a tab, filled with a colour that
 * Containers.color derives from that number, and draws nothing when Containers.byTab has no entry
 * for the tab id.
 */
package com.norletia.pro.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norletia.pro.browser.Containers

@Composable
fun ContainerBadge(tabId: String, modifier: Modifier = Modifier) {
    // Returning here emits no UI at all for an unmapped tab, so no empty badge or background is
    // drawn.
    val container = Containers.byTab[tabId] ?: return
    Text(
        text = "C${container.no}",
        color = Color.White,
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold,
        modifier = modifier.clip(RoundedCornerShape(6.dp))
            .background(Color(Containers.color(container.no)))
            .padding(horizontal = 4.dp, vertical = 1.dp)
            .testTag("container_badge_$tabId"),
    )
}

/*
 * Draws a full-screen loading placeholder of pale rounded bars that pulse in opacity, with an
 * optional caption built from `url`. A single infinite transition produces one alpha value that
 * every bar shares, so all the bars fade in step. The `page_skeleton` test tag lets UI tests find
 * the placeholder.
 */
package com.norletia.pro.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Lightweight pulsing placeholder shown while a page loads. */
@Composable
fun PageSkeleton(url: String, modifier: Modifier = Modifier) {
    val t = rememberInfiniteTransition(label = "sk")
    // Alpha runs from 0.45 to 0.9 over 800 ms and then reverses, so one full pulse takes 1.6 s and
    // the bars never become fully clear or fully solid.
    val alpha by t.animateFloat(0.45f, 0.9f,
        infiniteRepeatable(tween(800), RepeatMode.Reverse), label = "ska")
    val bar = Color(0xFFE6E9F0)
    Box(modifier.fillMaxSize().background(Color(0xFFF7F8FB)).testTag("page_skeleton")) {
        // Below the caption, the stacked blocks add up to 390 dp of height (16 + 70 + 60 + 8 + 150
        // + 14 + 36 + 36), plus 40 dp of vertical padding.
        Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.Top) {
            val h = SkeletonText.hostPure(url)
            // The caption appears only when `hostPure` returns non-blank text; otherwise the
            // layout starts at the spacer.
            if (h.isNotBlank()) {
                Text("Loading $h…", color = Color(0xFF7A8090), fontSize = 13.sp)
            }
            Spacer(Modifier.height(16.dp))
            // Title + paragraph lines
            val widths = listOf(0.6f, 1f, 0.92f, 0.97f, 0.7f)
            // The 0.6 width also marks the title bar, which gets 22 dp of height instead of 12 dp.
            // Any other entry set to 0.6 would become title-sized too.
            widths.forEach { w ->
                Box(Modifier.fillMaxWidth(w).height(if (w == 0.6f) 22.dp else 12.dp)
                    .alpha(alpha).clip(RoundedCornerShape(6.dp)).background(bar))
                Spacer(Modifier.height(12.dp))
            }
            Spacer(Modifier.height(8.dp))
            // This single 150 dp block sits between the two groups of text lines.
            Box(Modifier.fillMaxWidth().height(150.dp).alpha(alpha)
                .clip(RoundedCornerShape(10.dp)).background(bar))
            Spacer(Modifier.height(14.dp))
            listOf(1f, 0.85f, 0.95f).forEach { w ->
                Box(Modifier.fillMaxWidth(w).height(12.dp).alpha(alpha)
                    .clip(RoundedCornerShape(6.dp)).background(bar))
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}

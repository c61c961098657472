/*
 * Keeps fixed composable lambdas for MusicActivity as fields of one object, so each is built once
 * and reused by reference. Each one takes no receiver and draws a single Text or Icon. Every icon
 * passes a null description, and all but the PRO text and its icon are white.
 */
package com.norletia.pro.music

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Subject
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.norletia.pro.ui.glass.Icon

/**
 * Composable lambdas shared by the MusicActivity screen.
 */
internal object ComposableSingletonsMusicActivityKt {
    /**
     * No color is set, so the text takes the content color of the composable around it.
     */
    internal val lambda_1: @Composable () -> Unit = { Text("PRO", fontWeight = FontWeight.Bold) }
    internal val lambda_18: @Composable () -> Unit = { Icon(Icons.Default.Subject, null, tint = Color.White) }
    internal val lambda_19: @Composable () -> Unit = { Icon(Icons.Default.Bedtime, null, tint = Color.White) }
    /**
     * Uses its own ARGB tint instead of white, unlike the other icons here.
     */
    internal val lambda_2: @Composable () -> Unit = { Icon(Icons.Default.WorkspacePremium, null, tint = Color(0xFFFFB300)) }
    internal val lambda_20: @Composable () -> Unit = { Text("EQ", color = Color.White) }
    internal val lambda_21: @Composable () -> Unit = { Icon(Icons.Default.GraphicEq, null, tint = Color.White) }
    /**
     * This is the only label here that is both white and bold.
     */
    internal val lambda_22: @Composable () -> Unit = { Text("DJ", color = Color.White, fontWeight = FontWeight.Bold) }
}

/*
 * Holds ready-made composable lambdas as fields of one object, so each piece of slot content is
 * built once and the same instance is passed wherever a CarMode control needs it. Three of them
 * take no receiver and draw a single white icon. The fourth runs in a RowScope, so its icon,
 * spacer and text sit side by side.
 */
package com.norletia.pro.music

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.ui.glass.Icon

/**
 * Composable lambdas shared by the CarMode screen: exit, previous and next
 * icons, and the content of the voice search button.
 */
internal object ComposableSingletonsCarModeKt {
    internal val lambda_1: @Composable () -> Unit = { Icon(Icons.Default.Close, "Exit", Modifier.size(36.dp), Color.White) }
    /**
     * Previous and next use 80 dp icons, more than twice the 36 dp exit icon, so the skip controls
     * are the largest targets on the screen.
     */
    internal val lambda_2: @Composable () -> Unit = { Icon(Icons.Default.SkipPrevious, "Previous", Modifier.size(80.dp), Color.White) }
    internal val lambda_3: @Composable () -> Unit = { Icon(Icons.Default.SkipNext, "Next", Modifier.size(80.dp), Color.White) }
    /**
     * This lambda needs a RowScope receiver, so it can only be passed where the caller provides
     * one. The mic icon has a null description, and the Text next to it carries the label.
     */
    internal val lambda_4: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Mic, null, Modifier.size(32.dp))
        Spacer(Modifier.width(10.dp))
        Text("Voice search", fontSize = 22.sp)
    }
}

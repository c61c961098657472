/*
 * Supplies one composable lambda that draws a small, translucent white close icon through the
 * glass Icon wrapper, with "Close" as its description.
 */
package com.norletia.pro.ui.mouse

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.norletia.pro.ui.glass.Icon

/**
 * The lambda is a stored val on an object, so every caller receives the same function instance.
 */
internal object ComposableSingletonsVirtualMouseOverlayKt {

    /** 16 dp white close icon at 80% alpha. */
    internal val `lambda-1`: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            "Close",
            Modifier.size(16.dp),
            Color.White.copy(alpha = 0.8f),
        )
    }
}

/*
 * Shows a static fullscreen glyph with no click handling, passing the filled Material vector to
 * the glass Icon wrapper.
 */
package com.norletia.pro.media

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.norletia.pro.ui.glass.Icon

@Composable
fun MediaSheetsFullscreenIcon() {
                // The size and the 0xFF222222 tint (fully opaque dark gray) are repeated in each
                // icon, so changing the look means editing all three.
                Icon(
                    Icons.Default.Fullscreen,
                    contentDescription = "Fullscreen",
                    modifier = Modifier.size(22.dp),
                    tint = Color(0xFF222222)
                )
            }

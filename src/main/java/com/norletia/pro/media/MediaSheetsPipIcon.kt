/*
 * Shows a static picture-in-picture glyph with no click handling, passing the filled Material
 * vector to the glass Icon wrapper.
 */
package com.norletia.pro.media

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PictureInPictureAlt
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.norletia.pro.ui.glass.Icon

@Composable
fun MediaSheetsPipIcon() {
                // The 22 dp size and opaque dark-gray tint match the fullscreen and download
                // icons.
                Icon(
                    Icons.Default.PictureInPictureAlt,
                    contentDescription = "PiP",
                    modifier = Modifier.size(22.dp),
                    tint = Color(0xFF222222)
                )
            }

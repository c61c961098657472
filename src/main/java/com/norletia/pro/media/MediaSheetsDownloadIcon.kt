/*
 * Shows a static download glyph with no click handling, passing the filled Material Download
 * vector to the glass Icon wrapper.
 */
package com.norletia.pro.media

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.norletia.pro.ui.glass.Icon

@Composable
fun MediaSheetsDownloadIcon() {
                // "Download" is passed as contentDescription, and the tint and 22 dp size repeat
                // those of the other media-sheet icons.
                Icon(
                    Icons.Default.Download,
                    contentDescription = "Download",
                    modifier = Modifier.size(22.dp),
                    tint = Color(0xFF222222)
                )
            }

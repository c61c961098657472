/*
 * Renders the fixed, bold "Fast download" caption at 13 sp.
 */
package com.norletia.pro.media

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.MediaSheetsFastDownloadLabel() {
                            // The RowScope receiver only limits callers to Row content, and
                            // nothing here uses it.
                            Text("Fast download", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }

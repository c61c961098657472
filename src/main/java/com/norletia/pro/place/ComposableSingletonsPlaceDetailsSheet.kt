/*
 * Defines fixed row-content lambdas, each drawing one Accent-coloured Text label for any RowScope
 * slot, such as a button's content. Being top-level values, each is created once and then shared.
 */
package com.norletia.pro.place

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Close, Open and Retry give no font size, so they use the Text default rather than 12 sp.
 */
internal val `lambda-1`: @Composable  RowScope.() -> Unit = { Text("Close", color = Accent) }

internal val `lambda-2`: @Composable  RowScope.() -> Unit = { Text("\uD83C\uDF10 Official website", color = Accent, fontSize = 12.sp) }

internal val `lambda-3`: @Composable  RowScope.() -> Unit = { Text("Open \u203A", color = Accent) }

internal val `lambda-4`: @Composable  RowScope.() -> Unit = { Text("Retry", color = Accent) }

/**
 * Call, Website, Directions and Share all set 12 sp, so these labels match each other in size.
 */
internal val `lambda-5`: @Composable  RowScope.() -> Unit = { Text("Call", color = Accent, fontSize = 12.sp) }

internal val `lambda-6`: @Composable  RowScope.() -> Unit = { Text("Website", color = Accent, fontSize = 12.sp) }

internal val `lambda-7`: @Composable  RowScope.() -> Unit = { Text("Directions", color = Accent, fontSize = 12.sp) }

internal val `lambda-8`: @Composable  RowScope.() -> Unit = { Text("Share", color = Accent, fontSize = 12.sp) }

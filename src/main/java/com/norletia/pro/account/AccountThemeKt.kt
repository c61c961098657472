/*
 * Adds an Int.dp extension, so `1.dp` becomes `Dp(1f)`, as `accountGlass` uses for its border.
 */
@file:JvmName("AccountThemeKt")

package com.norletia.pro.account

import androidx.compose.ui.unit.Dp

internal val Int.dp
    get() = Dp(this.toFloat())

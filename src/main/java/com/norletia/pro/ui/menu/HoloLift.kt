/*
 * Pairs a label with the Compose Rect it starts from and an up flag.
 */
package com.norletia.pro.ui.menu

import androidx.compose.ui.geometry.Rect

/**
 * As a data class, two instances are equal when label, rect and flag all match.
 */
data class HoloLift(val label: String, val from: Rect, val up: Boolean)

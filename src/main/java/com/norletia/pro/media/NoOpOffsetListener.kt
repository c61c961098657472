/*
 * Offset callback that does nothing, usable wherever a listener is required.
 */
package com.norletia.pro.media

import androidx.compose.ui.geometry.Offset

private object NoOpOffsetListener : (Offset) -> Unit {
    override fun invoke(p1: Offset) = Unit
}

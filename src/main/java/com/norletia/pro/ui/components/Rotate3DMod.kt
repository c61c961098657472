package com.norletia.pro.ui.components

import androidx.compose.ui.Modifier

/** Ready-made [freeRotate3d] modifiers and the surface policy for them. */
object Rotate3DMod {
    /** Free-rotation modifier for [key]; the scroll/rotate decision is made by [Rotate3D.claim].
     *  [twoFingerOnly] limits rotation to the two-finger twist. */
    fun of(key: Any, scrollVertical: Boolean, twoFingerOnly: Boolean = false): Modifier =
        Modifier.freeRotate3d(key, scrollVertical, twoFingerOnly = twoFingerOnly)

    /** The root page surface (key "page", vertical scroll, two-finger only), or a plain Modifier when off. */
    fun page(on: Boolean): Modifier = if (on) Modifier.freeRotate3d("page", scrollVertical = true, twoFingerOnly = true) else Modifier

    /** Home sections that only allow two-finger rotation. */
    fun homeTwoFingerOnly(sec: String): Boolean = sec in setOf("SEARCH", "QUICK", "SHORTCUTS", "HIGHLIGHTS")
}

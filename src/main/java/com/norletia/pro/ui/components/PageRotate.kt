package com.norletia.pro.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object PageRotate {
    var on by mutableStateOf(false)
    /** زوايا تدوير الصفحة (درجات). */
    var rx by mutableStateOf(0f)   // حول المحور X
    var ry by mutableStateOf(0f)   // حول المحور Y
    var rz by mutableStateOf(0f)   // حول المحور Z
    /** معامل التكبير (0.5..3). */
    var scale by mutableStateOf(1f)
    const val BAR_MS = 4_000L
    /** وقت آخر إظهار للشريط. */
    var barShownAt by mutableStateOf(0L)
    fun toggle() {
        on = !on
        // Turning on starts from a preset tilt rather than flat.
        if (on) { rx = 10f; ry = -22f; rz = 0f }
        else { reset(); Rotate3D.active = null }
    }
    fun zoomBy(z: Float) {
        // Zero, negative, NaN and infinite factors would zero or corrupt scale. E.g. 1.5 × 2.5 =
        // 3.75 clamps to 3.
        if (!on || z.isInfinite() || z.isNaN() || z <= 0f) return
        scale = (scale * z).coerceIn(0.5f, 3f)
    }
    fun reset() { rx = 0f; ry = 0f; rz = 0f; scale = 1f }
    /**
     * The bar timestamp refreshes only while rotation is on.
     */
    fun poke() { if (on) barShownAt = System.currentTimeMillis() }
}

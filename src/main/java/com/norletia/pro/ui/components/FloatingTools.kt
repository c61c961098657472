package com.norletia.pro.ui.components

import androidx.compose.runtime.mutableStateMapOf

/** ذاكرة خفيفة لحالة الأدوات العائمة. */
object FloatingTools {
    /** حجم كل أداة حسب معرّفها. */
    val sizes = mutableStateMapOf<String, ToolSize>()
    /**
     * An absent id falls back to default without storing it in sizes.
     */
    fun sizeOf(id: String, default: ToolSize = ToolSize.M): ToolSize =
        sizes[id] ?: default
    /**
     * Wraps around, so the last ToolSize entry advances to the first.
     */
    fun next(s: ToolSize): ToolSize = ToolSize.entries[(s.ordinal + 1) % ToolSize.entries.size]

    /** قيمة القرص (pinch) لكل أداة حسب معرّفها. */
    val pinched = mutableStateMapOf<String, Float>()

    /** يُبقي العنصر (w×h) داخل المساحة maxW×maxH. */
    fun clamp(x: Float, y: Float, w: Float, h: Float, maxW: Float, maxH: Float)
        = (x.coerceIn(0f, (maxW - w).coerceAtLeast(0f))) to (y.coerceIn(0f, (maxH - h).coerceAtLeast(0f)))
}

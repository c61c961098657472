package com.norletia.pro.ui.components

import kotlin.math.min

/**
 * Geometry for a floating window: initial placement, moving, pinch scaling, re-applying a saved
 * frame and resizing. Every operation clamps to the area and a minimum size.
 */
object WindowGeo {
  /**
   * These are minimum window sizes. The floor drops to the area size when the area is smaller.
   */
  const val MIN_W = 220f
  const val MIN_H = 180f

  /** A window rectangle: position and size. */
  data class Box(val x: Float, val y: Float, val w: Float, val h: Float)

  /**
   * Default frame: wShare/hShare of the area, centered horizontally and placed at 55% of the
   * remaining vertical space.
   */
  fun initial(areaW: Float, areaH: Float, wShare: Float = 0.94f, hShare: Float = 0.72f): Box {
    /**
     * Capping the floor at the area stops it from overflowing a narrow area. For example, areaW
     * 200 gives w 200, not 220, and x 0.
     */
    val w = (areaW * wShare).coerceAtLeast(min(MIN_W, areaW))
    val h = (areaH * hShare).coerceAtLeast(min(MIN_H, areaH))
    val x = (areaW - w) / 2f
    /**
     * For example, areaH 1000 gives h 720 and y = 280 * 0.55 = 154, slightly below center.
     */
    val y = (areaH - h) * 0.55f
    return Box(x, y, w, h)
  }

  /**
   * Move by (dx,dy); at least [keep] of the window stays inside the area horizontally, and the top
   * stays between 0 and [keep] above the bottom.
   */
  fun move(b: Box, dx: Float, dy: Float, areaW: Float, areaH: Float, keep: Float = 48f): Box =
      b.copy(
          x = (b.x + dx).coerceIn(keep - b.w, areaW - keep),
          y = (b.y + dy).coerceIn(0f, (areaH - keep).coerceAtLeast(0f)))

  /** Pinch scale (sx,sy) around the window center, clamped to [minW..areaW] x [minH..areaH]. */
  fun pinch(b: Box, sx: Float, sy: Float, areaW: Float, areaH: Float): Box {
    val w = (b.w * sx).coerceIn(min(MIN_W, areaW), areaW)
    val h = (b.h * sy).coerceIn(min(MIN_H, areaH), areaH)
    // Shifting by half the size change keeps the center fixed before clamping. For example, w 400
    // to 500 moves x left by 50.
    val x = (b.x + (b.w - w) / 2f).coerceIn(0f, (areaW - w).coerceAtLeast(0f))
    val y = (b.y + (b.h - h) / 2f).coerceIn(0f, (areaH - h).coerceAtLeast(0f))
    return Box(x, y, w, h)
  }

  /**
   * Re-apply a saved frame (given as width/height fractions of the area) to the current area via
   * [pinch], preserving its center and clamping to the new bounds. [fw]/[fh] <= 0 → unchanged box.
   */
  fun withSaved(b: Box, fw: Float, fh: Float, areaW: Float, areaH: Float): Box {
    if (fw <= 0f || fh <= 0f) return b
    // This turns fractions into scale factors. For example, fw 0.5, areaW 1000 and b.w 250 give sx
    // 2, for a width of 500.
    return pinch(b, fw * areaW / b.w, fh * areaH / b.h, areaW, areaH)
  }

  /**
   * Resize from the bottom-right corner by (dw,dh), keeping the top-left pinned and clamping to
   * the minimum and to the area.
   */
  fun resize(b: Box, dw: Float, dh: Float, areaW: Float, areaH: Float): Box =
      b.copy(
          w = (b.w + dw).coerceIn(min(MIN_W, areaW), maxOf(areaW - b.x, min(MIN_W, areaW), min(b.w, areaW))),
          h = (b.h + dh).coerceIn(min(MIN_H, areaH), maxOf(areaH - b.y, min(MIN_H, areaH), min(b.h, areaH))))
}

package com.norletia.pro.media

/**
 * Matemática PURA do float (sem Android).
 */
object PipMath {

    /** Normaliza o aspecto ao teto cinema de 2.39:1 (nos dois sentidos); inválido → 16:9. */
    fun aspect(w: Int, h: Int): Pair<Int, Int> = when {
        // Zero or negative dimensions fall back to 16:9.
        w <= 0 || h <= 0 -> 16 to 9
        // For example, 3000x1000 has a ratio of 3.0, which is over 2.39 and becomes 239:100.
        w.toDouble() / h > 2.39 -> 239 to 100
        // This is the portrait mirror: ratios below 100/239 (about 0.418) become 100:239.
        w.toDouble() / h < 100.0 / 239 -> 100 to 239
        else -> w to h
    }

    /**
     * Retângulo (l, t, r, b) na tela com o aspecto [aw]/[ah], centrado na janela
     * ([wl], [wt], [ww], [wh]) ou, se válido e grande o bastante, no frame
     * relativo [fx]/[fy]/[fw]/[fh] dentro dela. null = entrada inválida ou
     * resultado pequeno demais.
     */
    fun hint(
        wl: Int, wt: Int, ww: Int, wh: Int,
        fx: Float?, fy: Float?, fw: Float?, fh: Float?, aw: Int, ah: Int,
    ): IntArray? {
        if (ww <= 0 || wh <= 0 || aw <= 0 || ah <= 0) return null
        // Frame values are fractions of the window. Width and height must exceed 5%, and the
        // origin may sit slightly negative (-0.01).
        val okFrame = fx != null && fy != null && fw != null && fh != null &&
            fw > 0.05f && fh > 0.05f &&
            fx in -0.01f..1f && fy in -0.01f..1f
        var x = wl.toDouble(); var y = wt.toDouble()
        var vw = ww.toDouble(); var vh = wh.toDouble()
        if (okFrame) {
            // Each edge is clamped inside the window, and right and bottom never fall below left
            // and top.
            val left = (wl + fx!! * ww).coerceIn(wl.toFloat(), (wl + ww).toFloat())
            val top = (wt + fy!! * wh).coerceIn(wt.toFloat(), (wt + wh).toFloat())
            val right = (wl + (fx + fw!!) * ww).coerceIn(left, (wl + ww).toFloat())
            val bottom = (wt + (fy + fh!!) * wh).coerceIn(top, (wt + wh).toFloat())
            // frame pequeno demais: fica a janela inteira
            if (right - left >= 48f && bottom - top >= 27f) {
                x = left.toDouble(); y = top.toDouble()
                vw = (right - left).toDouble(); vh = (bottom - top).toDouble()
            }
        }
        val k = aw.toDouble() / ah
        var sw = vw; var sh = vh
        // This fits the aspect inside the area. A 1000x500 area at 16:9 gives sw≈889 and sh=500,
        // centred 55.5 px in.
        if (vw / vh > k) sw = vh * k else sh = vw / k
        if (sw < 48.0 || sh < 27.0) return null
        val l = x + (vw - sw) / 2; val t = y + (vh - sh) / 2
        return intArrayOf(Math.round(l).toInt(), Math.round(t).toInt(),
            Math.round(l + sw).toInt(), Math.round(t + sh).toInt())
    }
}

package com.norletia.pro.home

/**
 * Float yardımcıları.
 */
object FloatMath {

    /** g * 0.9 değerini [-max, max] aralığına sıkıştırır. */
    fun tiltDp(g: Float, max: Float = 6f): Float =
        (g * 0.9f).coerceIn(-max, max)

    /** Low-pass filtre: old değerini a oranında target'a yaklaştırır. */
    fun lowPass(old: Float, target: Float, a: Float = 0.08f): Float =
        old + a * (target - old)
}

package com.norletia.pro.nextgen

/**
 * Splits a clock string into its leading part and the rest, and supplies colour ramps.
 */
object SilverClock {
    fun split(t: String): Pair<String, String> {
        val p = t.split(*charArrayOf())
        if (p.size < 3) return t to ""
        return (p[0] + ":" + p[1]) to p.drop(2).joinToString(":").trim()
    }

    /** Four-stop metallic ARGB colour ramp. */
    fun ramp(onImage: Boolean): List<Long> =
        if (onImage) listOf(0xFFFFFFFF, 0xFFE6E9EE, 0xFFB7BEC8, 0xFFEEF1F5)
        else listOf(0xFF6F7884, 0xFF3E4651, 0xFF8A93A0, 0xFF55606C)
}

package com.norletia.pro.license

/**
 * Reversible XOR obfuscation of strings against a fixed pad, stored as lowercase hex.
 */
object LicenseCipher {
    private const val PAD = "NxT-PrO-wheel-648"

    /** Decode a lowercase-hex value. Empty for empty input. */
    fun decode(hex: String): String {
        if (hex.isEmpty()) return ""
        // An odd trailing hex digit is ignored.
        val n = hex.length / 2
        // Throws NumberFormatException on a non-hex pair.
        val b = ByteArray(n) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        // XOR is its own inverse, so encode applies this same mask. The position term cycles
        // through 0..63, e.g. i=3 gives 21 and i=10 gives 70 and 63 = 6.
        for (i in 0 until n) b[i] = (b[i].toInt() xor PAD[i % PAD.length].code xor ((i * 7) and 63)).toByte()
        return String(b, Charsets.UTF_8)
    }

    /** Inverse of [decode]: obfuscates [s] and returns it as lowercase hex. */
    fun encode(s: String): String {
        val b = s.toByteArray(Charsets.UTF_8)
        return b.mapIndexed { i, v -> (v.toInt() xor PAD[i % PAD.length].code xor ((i * 7) and 63)).toByte() }
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}

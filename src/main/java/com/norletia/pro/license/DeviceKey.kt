package com.norletia.pro.license

import android.content.Context
import android.os.Build
import android.provider.Settings

/**
 * Stable device fingerprint used to bind a license to a single device:
 * sha256_hex of ANDROID_ID plus MANUFACTURER, BRAND, MODEL, BOARD, HARDWARE
 * and DEVICE. No IMEI, MAC or advertising id is used.
 */
object DeviceKey {
    @Volatile private var cached: String? = null

    fun hash(ctx: Context): String {
        // Computed once per process; a race between threads only recomputes the same value.
        cached?.let { return it }
        val aid = runCatching {
            Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull().orEmpty()
        // Changing the prefix, separators or field order changes every hash and every short code
        // derived from it.
        val seed = "nxtpro-v1|$aid|" + listOf(
            Build.MANUFACTURER, Build.BRAND, Build.MODEL, Build.BOARD, Build.HARDWARE, Build.DEVICE
        ).joinToString("|")
        return sha256Hex(seed.toByteArray()).also { cached = it }
    }

    /** Human-shareable short code: the first 8 hex chars of [hash], uppercased. */
    fun code(ctx: Context): String = hash(ctx).take(8).uppercase()
}

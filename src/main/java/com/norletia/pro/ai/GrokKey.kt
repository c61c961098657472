package com.norletia.pro.ai

import android.content.Context

/** Resolve the xAI (Grok) API key. */
object GrokKey {
    private val PAD = "NorletiaPro322-grok".toByteArray()

    /**
     * Blank or odd-length input yields "" because hex digits must pair into bytes. A non-hex pair
     * throws, and runCatching also turns that into "".
     */
    fun deobfuscate(hex: String): String = runCatching {
        if (hex.isBlank() || hex.length % 2 != 0) return ""
        val b = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        String(ByteArray(b.size) { (b[it].toInt() xor PAD[it % PAD.size].toInt() xor ((it * 7) and 0x7f)).toByte() })
    }.getOrDefault("")

    fun obfuscate(raw: String): String =
        raw.toByteArray().mapIndexed { i, b -> ((b.toInt() xor PAD[i % PAD.size].toInt() xor ((i * 7) and 0x7f)) and 0xff) }
            .joinToString("") { "%02x".format(it) }

    fun builtIn(): String = ""
    /**
     * A stored key takes precedence over builtIn().
     */
    fun get(ctx: Context): String = GrokKeyStore.load(ctx).ifBlank { builtIn() }
    fun source(ctx: Context) = when {
        GrokKeyStore.load(ctx).isNotBlank() -> "custom"
        builtIn().isNotBlank() -> "built-in"
        else -> "none"
    }
}

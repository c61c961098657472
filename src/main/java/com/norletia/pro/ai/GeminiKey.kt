package com.norletia.pro.ai

import android.content.Context

/** Gemini key persisted via [SecureKeyField]. */
object GeminiKeyStore : SecureKeyField("gemini_key")

/** Resolve the Google (Gemini) API key: the one the user stored, or "" when none is set. */
object GeminiKey {
    fun get(ctx: Context): String = GeminiKeyStore.load(ctx)
}

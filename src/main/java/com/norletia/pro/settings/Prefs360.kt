/*
 * Stores boolean feature switches in one private SharedPreferences file, so they survive restarts.
 * Reads fall back to a per-key default until a value has been written, and writes replace that
 * default from then on.
 */
package com.norletia.pro.settings

import android.content.Context

/**
 * ═══════════════════════════════════════════════════════════════════════════
 *  360 — persisted feature toggles
 * ═══════════════════════════════════════════════════════════════════════════
 *
 *  Tiny SharedPreferences store so the 360 toggles survive restarts.
 *  Unknown keys default to false.
 * ═══════════════════════════════════════════════════════════════════════════
 */
object Prefs360 {
    private const val PREFS_NAME = "norletia_360"

    const val HIDE_PRESENCE      = "hide_presence"
    const val HIDE_PRESENCE_INCOGNITO = "hide_presence_inc"
    const val HARM_GUARD         = "harm_guard"
    const val AI_ASSIST          = "ai_assist"
    const val AI_ASSIST_INCOGNITO= "ai_assist_incognito"
    const val CLOUD_SYNC         = "cloud_sync"
    const val UPDATE_PUSH        = "update_push"
    const val RESTORE_TOR        = "restore_tor_tabs"
    /**
     * Has no entry in the defaults map, so it reads false until set.
     */
    const val BATTERY_ASKED      = "battery_explainer_shown"

    private val defaults = mapOf(
        HIDE_PRESENCE to true,
        HIDE_PRESENCE_INCOGNITO to true,
        HARM_GUARD    to true,
        AI_ASSIST     to true,
        AI_ASSIST_INCOGNITO to false,      // off by default (opt-in)
        CLOUD_SYNC    to false,   // off by default (opt-in)
        UPDATE_PUSH   to false,   // off by default (opt-in)
        RESTORE_TOR   to true,
    )

    /**
     * Gives the stored value if present, otherwise the map's default, otherwise false; for example
     * an unwritten HIDE_PRESENCE reads true, while an unwritten BATTERY_ASKED or unknown key reads
     * false.
     */
    fun get(ctx: Context, k: String): Boolean =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(k, defaults[k] ?: false)

    /**
     * Uses apply, so the write goes to disk in the background rather than before returning.
     */
    fun set(ctx: Context, k: String, v: Boolean) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putBoolean(k, v).apply()
    }
}

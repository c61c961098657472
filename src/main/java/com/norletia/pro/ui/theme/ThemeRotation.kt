/*
 * Persists one rotation switch as the "rotate" boolean in private preferences. It reads true until
 * set, and set writes asynchronously through apply.
 */
package com.norletia.pro.ui.theme

import android.content.Context

/** User toggle for rotating the Trending themes. */
object ThemeRotation {
    private const val PREFS = "norletia_theme"
    fun enabled(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("rotate", true)
    fun set(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("rotate", on).apply()
    }
}

package com.norletia.pro.ui.theme

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The world styles, the one in use (null = Classic) and the gallery's open flag. */
object WorldStyles {
    private const val PREFS = "norletia_theme"

    /** Label prefix (lowercase) → glyph slot, so the same chrome button gets the same glyph in every world. */
    val slots: Map<String, Int> = mapOf("back" to 0, "forward" to 1, "home" to 2, "reload" to 3, "menu" to 4, "tabs" to 5)

    val all: List<WorldStyle> = listOf(
        WorldStyle("jungle", "Jungle", 0xFF2E7D32, 0xFF76FF03, listOf("🦜", "🐒", "🌴", "🍃", "🐍", "🌿")),
        WorldStyle("desert", "Desert", 0xFFC77C2E, 0xFFFFD54F, listOf("🐪", "🦂", "🏜️", "☀️", "🌵", "⛺")),
        WorldStyle("ocean", "Ocean", 0xFF0277BD, 0xFF00E5FF, listOf("🐬", "🦀", "🏝️", "🌊", "🐚", "🐠")),
        WorldStyle("iceland", "Iceland", 0xFF0288D1, 0xFF80D8FF, listOf("🐧", "🦭", "🏔️", "❄️", "🌌", "🧊")),
    )

    var active by mutableStateOf<WorldStyle?>(null)
        private set
    var galleryOpen by mutableStateOf(false)

    fun load(ctx: Context) {
        val id = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("world_style", null)
        active = all.firstOrNull { it.id == id }
    }

    fun select(ctx: Context, style: WorldStyle?) {
        active = style
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("world_style", style?.id).apply()
    }

    fun search(q: String): List<WorldStyle> = all.filter { q.isBlank() || it.name.contains(q.trim(), ignoreCase = true) }
}

/*
 * Holds a fixed catalogue of home-screen layouts and the one currently selected, which UI reading
 * current recomposes on. load restores the selection from a stored id, and select changes it and
 * writes the resolved id back. Both go through byId, so a missing or unknown id falls back to the
 * first layout, "classic". pickerOpen is a separate observable flag kept alongside the selection.
 */
package com.norletia.pro.home

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.norletia.pro.browser.BrowserUiState

/**
 * Preset arrangements of the home screen sections: each layout gives a section order, a header
 * style and spacing values. The selected layout is kept in Compose state and persisted to
 * SharedPreferences "norletia_home".
 */
object HomeLayouts {

    /** A section of the home screen. */
    enum class Sec { HEADER, CLOCK, SEARCH, BANNER, QUICK, SHORTCUTS, HIGHLIGHTS }

    /** Layouts the home styles by name (the clock section sets the status bar icons for these). */
    enum class LayoutId { CENTER_STAGE, VAULT, DOSSIER, RADAR, WINDSOCK }

    /** How the top logo is presented. */
    enum class Header { FULL, COMPACT, MINIMAL, HERO }

    /**
     * Plain value describing one layout. Only the section order has no default, so every entry in
     * all must spell out its sequence. Header, top space, side padding, cards and gap otherwise
     * fall back to FULL, 28, 16, false and 0.
     */
    data class Layout(
        val id: String,
        val title: String,
        val blurb: String,
        /** Render order for the home sections (rendered in this sequence). */
        val order: List<Sec>,
        val header: Header = Header.FULL,
        val topSpaceDp: Int = 28,      // space before the first section
        val sidePadDp: Int = 16,       // horizontal page padding
        val cards: Boolean = false,    // wrap every section in a glass card
        val gapDp: Int = 0,            // extra space between sections
        val twoCol: Boolean = false    // header in a row of its own beside a second column
    )

    /**
     * Position matters: the first entry is both the initial state and the fallback for byId. Every
     * entry lists all seven sections once, so each passes isComplete. A repeated id would leave
     * the later entry unreachable, since byId takes the first match.
     */
    val all: List<Layout> = listOf(
        Layout("classic", "Classic", "The original NorleTia Home",
            listOf(Sec.HEADER, Sec.CLOCK, Sec.SEARCH, Sec.BANNER, Sec.QUICK, Sec.SHORTCUTS, Sec.HIGHLIGHTS)),

        Layout("search_first", "Search First", "Compact header, search on top",
            listOf(Sec.HEADER, Sec.SEARCH, Sec.CLOCK, Sec.SHORTCUTS, Sec.QUICK, Sec.BANNER, Sec.HIGHLIGHTS),
            header = Header.COMPACT, topSpaceDp = 12),

        Layout("focus", "Focus", "Big logo, centred search, calm spacing",
            listOf(Sec.HEADER, Sec.SEARCH, Sec.CLOCK, Sec.SHORTCUTS, Sec.QUICK, Sec.HIGHLIGHTS, Sec.BANNER),
            header = Header.HERO, topSpaceDp = 96, gapDp = 10),

        Layout("cards", "Cards", "Every section on its own glass card",
            listOf(Sec.HEADER, Sec.CLOCK, Sec.SEARCH, Sec.BANNER, Sec.QUICK, Sec.SHORTCUTS, Sec.HIGHLIGHTS),
            cards = true, gapDp = 6),

        Layout("minimal", "Minimal", "Small wordmark, essentials first",
            listOf(Sec.HEADER, Sec.SEARCH, Sec.SHORTCUTS, Sec.CLOCK, Sec.QUICK, Sec.HIGHLIGHTS, Sec.BANNER),
            header = Header.MINIMAL, topSpaceDp = 20),

        Layout("magazine", "Magazine", "Highlights up front, like a news app",
            listOf(Sec.HEADER, Sec.SEARCH, Sec.HIGHLIGHTS, Sec.CLOCK, Sec.SHORTCUTS, Sec.QUICK, Sec.BANNER),
            header = Header.COMPACT, topSpaceDp = 12, cards = true),

        Layout("dashboard", "Dashboard", "Clock and tools first, in cards",
            listOf(Sec.HEADER, Sec.CLOCK, Sec.QUICK, Sec.SEARCH, Sec.SHORTCUTS, Sec.HIGHLIGHTS, Sec.BANNER),
            header = Header.COMPACT, topSpaceDp = 12, cards = true, gapDp = 4),

        Layout("launcher", "Launcher", "Shortcuts first, then search",
            listOf(Sec.HEADER, Sec.SHORTCUTS, Sec.SEARCH, Sec.QUICK, Sec.CLOCK, Sec.HIGHLIGHTS, Sec.BANNER),
            header = Header.MINIMAL, topSpaceDp = 24, gapDp = 8),

        Layout("edge", "Edge to Edge", "Wide content, more on screen",
            listOf(Sec.HEADER, Sec.CLOCK, Sec.SEARCH, Sec.QUICK, Sec.SHORTCUTS, Sec.HIGHLIGHTS, Sec.BANNER),
            header = Header.COMPACT, topSpaceDp = 10, sidePadDp = 6),

        Layout("zen", "Zen", "Hero logo and clock, airy and spacious",
            listOf(Sec.HEADER, Sec.CLOCK, Sec.SEARCH, Sec.SHORTCUTS, Sec.HIGHLIGHTS, Sec.QUICK, Sec.BANNER),
            header = Header.HERO, topSpaceDp = 56, sidePadDp = 22, gapDp = 14)
    )

    /**
     * Backing Compose state. Reading current inside a composable subscribes to it, so load and
     * select trigger recomposition. It stays on classic until load runs.
     */
    private var currentState by mutableStateOf(all.first())
    val current: Layout get() = currentState
    /**
     * Linear search over the catalogue. A null id, or a stored id that matches no entry, yields
     * the first layout rather than failing.
     */
    fun byId(id: String?): Layout = all.firstOrNull { it.id == id } ?: all.first()

    /** True if a layout contains every section exactly once. */
    fun isComplete(l: Layout): Boolean = l.order.size == Sec.entries.size && l.order.toSet() == Sec.entries.toSet()

    fun load(ctx: Context) {
        // Mode 0 is MODE_PRIVATE. A missing key returns null, which byId maps to the first layout.
        currentState = byId(ctx.getSharedPreferences("norletia_home", 0).getString(PREF, null))
    }

    fun select(ctx: Context, id: String) {
        currentState = byId(id)
        // Stores currentState.id, not the argument, so an unknown id is persisted as classic.
        // apply writes asynchronously, after the in-memory state has already changed.
        ctx.getSharedPreferences("norletia_home", 0).edit().putString(PREF, currentState.id).apply()
    }

    /**
     * Preference key shared by load and select.
     */
    private const val PREF = "home_layout"
    /**
     * Observable flag for whether the layout picker is shown; setting it recomposes whatever reads
     * it.
     */
    var pickerOpen by mutableStateOf(false)
}

/** The selected home layout's [HomeLayouts.LayoutId]; null when the layout has none. */
val BrowserUiState.homeLayout: HomeLayouts.LayoutId?
    get() = HomeLayouts.LayoutId.entries.firstOrNull { it.name.equals(HomeLayouts.current.id, ignoreCase = true) }

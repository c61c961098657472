package com.norletia.pro.ui.menu

import android.content.Context

/**
 * Logic behind the menu's "recent" row: most-recently-used entries shown above the full grid,
 * plus the sizing of the grid and its persistence.
 */
object MenuRecent {
    /** How many recents are shown at once. */
    const val MAX_SHOWN = 5

    /** Rest tile size and gap, in dp. */
    const val TILE_DP = 106
    const val GAP_DP = 9

    /** Panel height outside the tiles themselves, in dp. */
    const val CHROME_DP = 214

    /** Labels pinned in the dock. */
    val DOCK: List<String> = listOf("Private tab", "Night mode", "Downloads", "Media", "Close app")

    /** Labels that never become recents: the dock entries and Settings. */
    val EXCLUDE: Set<String> = (DOCK + "Settings").toSet()

    /** Cap on how many recents are kept (only [MAX_SHOWN] are shown). */
    private const val KEEP = 16

    /**
     * Move [label] to the front of [list], de-duplicated, capped at [KEEP]. Blank and excluded labels
     * are ignored and the list is returned unchanged.
     */
    fun push(list: List<String>, label: String): List<String> {
        if (label.isBlank() || label in EXCLUDE) return list
        // For example, pushing "b" onto [a, b, c] gives [b, a, c]. Past 16 entries the oldest
        // falls off the end.
        return (listOf(label) + list.filter { it != label }).take(KEEP)
    }

    /**
     * The recents to show above the grid: most-recent order, restricted to what is [available]
     * and not excluded, de-duplicated and capped to [MAX_SHOWN].
     */
    fun top(list: List<String>, available: List<String>): List<String> =
        list.filter { it in available && it !in EXCLUDE }.distinct().take(MAX_SHOWN)

    /**
     * The actions the grid still draws: everything in [all], de-duplicated, minus the recents
     * shown up top and minus the dock.
     */
    fun gridFor(all: List<String>, quick: List<String>): List<String> {
        val dock = DOCK
        // The first occurrence of a label sets its place in the grid. Anything shown in recents or
        // the dock is left out.
        return all.distinct().filter { it !in quick && it !in dock }
    }

    /**
     * True when grid, recents and dock together show every action in [all], the grid has no
     * duplicates, and no label appears in more than one of grid, recents and dock.
     * Dock entries that are neither in [all] nor in [DOCK] are ignored.
     */
    fun coversOnce(
        all: List<String>,
        quick: List<String>,
        grid: List<String>,
        dock: List<String> = DOCK,
    ): Boolean {
        // Dock labels count toward coverage only when they are in all or in DOCK.
        val shown = grid + quick + dock.filter { it in all || it in DOCK }
        val flat = all.all { it in shown }                       // nothing missing anywhere
        val gridDeduped = grid.toSet().size == grid.size         // and no double inside the grid
        val nothingDocked = grid.none { it in quick || it in dock }
        val quickNotDocked = quick.none { it in dock }
        return flat && gridDeduped && nothingDocked && quickNotDocked
    }

    /** How many grid rows fit, the grid's height in dp, and whether it has to scroll. */
    data class GridFit(val rows: Int, val heightDp: Int, val scroll: Boolean)

    /**
     * Fit the grid to the screen height: tiles grow with the font scale (up to 150dp), between
     * one and three rows are shown, and the grid scrolls when even that doesn't fit.
     */
    fun gridFit(
        screenHeightDp: Int,
        fontScale: Float = 1f,
    ): GridFit {
        /**
         * toInt truncates, so a font scale of 1.5 adds 14dp, giving a 120dp tile. The 150dp cap is
         * reached once the scale passes about 2.57.
         */
        val fontAtWeight = if (fontScale > 1f) ((fontScale - 1f) * 28f).toInt() else 0
        val tileDp = (TILE_DP + fontAtWeight).coerceAtMost(TILE_DP + 44)
        /**
         * One gap is added back because n tiles need only n-1 gaps. At 800dp, 595 / 115 gives 5
         * rows, which is capped to 3. On very short screens the quotient can be 0 or negative, and
         * it is raised to 1.
         */
        val rows = ((screenHeightDp - CHROME_DP + GAP_DP) / (tileDp + GAP_DP)).coerceIn(1, 3)
        val gridDp = rows * tileDp + (rows - 1) * GAP_DP
        /**
         * With 3 rows the grid is 336dp, reported as 340. At 800dp, 554 is under 800, so the grid
         * doesn't scroll.
         */
        return GridFit(rows = rows, heightDp = gridDp + 4, scroll = gridDp + CHROME_DP + 4 > screenHeightDp)
    }

    /** How tall the results list may be, bounded to 120..320dp. */
    fun resultsHeightDp(screenHeightDp: Int): Int =
        (screenHeightDp - 160).coerceIn(120, 320)

    // ── Persistence (SharedPreferences) ──
    // The recents are stored as one newline-joined string. Failures degrade to "no recents".

    private const val PREFS = "menu_recent"
    private const val KEY = "l"

    fun load(c: Context): List<String> = try {
        // An empty stored string splits to one blank entry, which the filter drops.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "")
            .orEmpty().split('\n').filter { it.isNotBlank() }
    } catch (t: Throwable) {
        emptyList()
    }

    /** Records [label] as the most recent menu entry (excluded labels are not recorded). */
    fun add(c: Context, label: String) {
        if (label in EXCLUDE) return
        save(c, push(load(c), label))
    }

    fun save(c: Context, l: List<String>) {
        try {
            // apply() writes in the background, so a load straight after may still return the
            // previous list.
            c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY, l.joinToString("\n")).apply()
        } catch (t: Throwable) {
            // best-effort persistence; failures are ignored
        }
    }
}

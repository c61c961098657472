package com.norletia.pro.nextgen

/**
 * The full set of quick actions that can appear on the quick-launcher.
 *
 * Each action carries a user-facing [label] and an [emoji] used as
 * a lightweight icon.
 */
enum class QuickAction(val label: String, val emoji: String) {
    RESEARCH("Research", "🧠"),
    SHOPPING("Shopping", "🛍"),
    DOWNLOADS("Downloads", "⬇"),
    CAST("Cast", "📺"),
    LIVE_TV("Live TV", "📡"),
    SEARCH("Search", "🔍"),
    VOICE("Voice", "🎙"),
    NEW_TAB("New Tab", "➕"),
    INCOGNITO("Incognito", "🕶"),
    HISTORY("History", "🕘"),
    BOOKMARKS("Bookmarks", "★"),
    CALCULATOR("Calculator", "🧮"),
    MEDIA_DETECTOR("Media Detector", "🎬"),
    SHIELD("Shield", "🛡"),
    RADIO("Radio", "📻"),
    MUSIC("NorleTia Music", "🎵"),
    /**
     * ANTIVIRUS shares its emoji with SHIELD, so the emoji alone cannot tell actions apart.
     */
    ANTIVIRUS("Download Safety Check", "🛡"),
    AUTO_FLOW("Auto Workflow", "✨"),
    MIRROR("Mirror", "🪞");

    companion object {
        /** Actions that have been removed and must never surface anywhere. */
        val REMOVED: Set<String> = setOf("LIVE_TV", "RADIO", "RESEARCH")

        /**
         * Resolve a stored, ordered list of action names into the live,
         * ordered list to draw. Unknown / removed actions are dropped so a
         * saved order can never reintroduce a removed tile, and any actions
         * missing from the saved order are appended at the end in enum order.
         * [hidden] holds explicitly hidden action names.
         */
        fun ordered(
            order: List<String>,
            hidden: Set<String> = emptySet(),
        ): List<QuickAction> {
            // Hidden names PLUS the permanently-removed set are both
            // filtered out.
            val hide = hidden + REMOVED
            // 1) the user's saved order, validated against the live enum
            val saved = order.mapNotNull { name ->
                entries.firstOrNull { it.name == name }
            }.distinct()
            // 2) any action not yet in the saved order, in enum order
            val rest = entries.filter { it !in saved }
            // 3) drop hidden / removed
            return (saved + rest).filter { it.name !in hide }
        }

        /**
         * Move [item] by [delta] slots within [order] and return the
         * resulting list. Out-of-range moves return [order] unchanged.
         */
        fun move(
            order: List<QuickAction>,
            item: QuickAction,
            delta: Int,
        ): List<QuickAction> {
            // This swaps item with whatever sits delta slots away rather than shifting the items
            // between. For [A, B, C], move(A, 2) gives [C, B, A].
            val i = order.indexOf(item)
            val j = i + delta
            // An absent item gives i = -1, and any rejected move returns the same list instance,
            // not a copy.
            if (i < 0 || j < 0 || j >= order.size) return order
            // Work on a copy so the caller's list is never modified.
            val copy = order.toMutableList()
            val tmp = copy[i]
            copy[i] = copy[j]
            copy[j] = tmp
            return copy
        }
    }
}

package com.norletia.pro.tor

import com.norletia.pro.data.model.BrowserTab

/**
 * Browser modes (tab categories).
 *
 *  NORMAL     — regular tabs.
 *  TORRENT    — torrent tabs.
 *  INCOGNITO  — incognito tabs.
 *  TOR        — tabs routed through Tor.
 */
object TorGroup {
    const val NORMAL = 0
    const val TORRENT = 1
    const val INCOGNITO = 2
    const val TOR = 3

    val LABELS = listOf("Normal", "Torrent", "Incognito", "")
    val ICONS  = listOf("", "", "",
                        "")

    fun groupOf(incognito: Boolean, tor: Boolean, torrent: Boolean = false): Int = when {
        tor -> TOR; incognito -> INCOGNITO; torrent -> TORRENT; else -> NORMAL
    }

    fun tabVisible(t: BrowserTab, safeMode: Boolean): Boolean =
        visible(groupOf(t.isIncognito, t.isTor, t.isTorrent), safeMode)

    fun visibleGroups(safeMode: Boolean): List<Int> =
        (NORMAL..TOR).filter { visible(it, safeMode) }

    /** In safe mode only the normal group is shown. */
    fun visible(group: Int, safeMode: Boolean): Boolean = group == NORMAL || !safeMode
}

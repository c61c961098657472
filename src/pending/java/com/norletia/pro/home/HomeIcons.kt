package com.norletia.pro.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddBox
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Bookmarks
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.ScreenShare
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.TravelExplore
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.ui.graphics.vector.ImageVector

import com.norletia.pro.data.model.HomeShortcuts
import com.norletia.pro.nextgen.QuickAction

import java.net.URI

object HomeIcons {

    /**
     * Shares the "home:" prefix with builtinStyle, so a built-in named "SEARCH" gets the same key
     * as SEARCH.
     */
    fun quickStyle(a: QuickAction) = "home:${a.name}"

    fun quickIcon(a: QuickAction): ImageVector = when (a) {
        QuickAction.SEARCH -> Icons.Default.Search
        QuickAction.VOICE -> Icons.Default.Mic
        QuickAction.NEW_TAB -> Icons.Default.AddBox
        QuickAction.INCOGNITO -> Icons.Default.VisibilityOff
        QuickAction.HISTORY -> Icons.Default.History
        QuickAction.BOOKMARKS -> Icons.Default.Star
        QuickAction.CALCULATOR -> Icons.Default.Calculate
        QuickAction.MEDIA_DETECTOR -> Icons.Default.Movie
        QuickAction.DOWNLOADS -> Icons.Default.Download
        QuickAction.SHIELD -> Icons.Default.Shield
        QuickAction.RADIO -> Icons.Default.Radio
        QuickAction.CAST -> Icons.Default.Cast
        QuickAction.LIVE_TV -> Icons.Default.LiveTv
        QuickAction.MUSIC -> Icons.Default.MusicNote
        QuickAction.ANTIVIRUS -> Icons.Default.Security
        QuickAction.RESEARCH -> Icons.Default.Psychology
        QuickAction.SHOPPING -> Icons.Default.ShoppingBag
        QuickAction.AUTO_FLOW -> Icons.Default.AutoAwesome
        QuickAction.MIRROR -> Icons.Default.ScreenShare
    }

    fun builtinStyle(name: String) = "home:$name"
    fun builtinIcon(name: String, url: String): ImageVector? = when {
        name == "NorleTia Music Pro" || url.startsWith("norletia://music") -> Icons.Default.LibraryMusic
        name == "Search" -> Icons.Default.TravelExplore
        url == "norletia://antivirus" -> Icons.Default.Security
        url == "norletia://autoflow" -> Icons.Default.AutoAwesome
        url == "norletia://mirror" -> Icons.Default.ScreenShare
        url == "norletia://bookmarks" -> Icons.Default.Bookmarks
        else -> null
    }



    fun siteKey(url: String): String? = runCatching {
        val host = URI(url).host?.lowercase()?.removePrefix("www.") ?: return@runCatching null
        if (url.startsWith("https://") && host.isNotBlank()) {
            "site_" + host.replace(Regex("[^a-z0-9.-]"), "_")
        } else null
    }.getOrNull()

    /**
     * "3d shop" gives "3". A name with no letter or digit, including an empty one, gives "•".
     */
    fun monogram(name: String): String =
        name.firstOrNull { it.isLetterOrDigit() }?.uppercaseChar()?.toString() ?: "•"

    /**
     * The index wraps, so with five colors idx 7 picks entry 2. idx must not be negative.
     */
    fun monoGradient(idx: Int): Pair<Long, Long> =
        HomeShortcuts.gemColors[idx % HomeShortcuts.gemColors.size]
}

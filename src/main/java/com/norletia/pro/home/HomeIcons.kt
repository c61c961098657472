/*
 * Maps home-screen quick actions and shortcuts to icons and draws each one on the shared menu
 * tile. QuickActionIcon takes a fixed vector and a style key for each action. ShortcutIcon first
 * tries a built-in vector matched by name or URL. Otherwise it derives a per-host key, launches a
 * fetch of the site's icon through OttIcons under that key, and draws the cached bitmap if there
 * is one. With no bitmap it draws a monogram letter on a gradient chosen by the shortcut's index.
 */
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
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.ott.OttIcons
import com.norletia.pro.ui.menu.MenuIconTile

object HomeIcons {

    /**
     * The key is "home:" plus the constant's name, so SEARCH gives "home:SEARCH". builtinStyle
     * uses the same prefix, so a built-in shortcut named "SEARCH" would get the same key.
     */
    fun quickStyle(a: QuickAction) = "home:${a.name}"

    /**
     * The when is used as an expression and has no else branch, so adding a QuickAction constant
     * will not compile until it is mapped here.
     */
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
        // Returning from the lambda with null skips the https check when the URI has no host.
        val host = URI(url).host?.lowercase()?.removePrefix("www.") ?: return@runCatching null
        if (url.startsWith("https://") && host.isNotBlank()) {
            "site_" + host.replace(Regex("[^a-z0-9.-]"), "_")
        } else null
    }.getOrNull()

    /**
     * Uses the first letter or digit, uppercased, so "  github" gives "G". An empty name or one
     * with no letters or digits gives "•".
     */
    fun monogram(name: String): String =
        name.firstOrNull { it.isLetterOrDigit() }?.uppercaseChar()?.toString() ?: "•"

    /**
     * The index wraps modulo the palette size, so shortcuts cycle through the gem colours in
     * order.
     */
    fun monoGradient(idx: Int): Pair<Long, Long> =
        HomeShortcuts.gemColors[idx % HomeShortcuts.gemColors.size]
}

/** Home-screen icons on the shared menu tile. */
@Composable
fun QuickActionIcon(action: QuickAction, size: Int = 40, pressed: Boolean = false) {
    MenuIconTile(
        icon = HomeIcons.quickIcon(action), label = action.label, size = size,
        modifier = Modifier.testTag("qa_icon_${action.name}"),
        styleKey = HomeIcons.quickStyle(action),
        pressed = pressed,
    )
}
@Composable
fun ShortcutIcon(name: String, url: String, idx: Int, size: Int = 54, fetch: Boolean = true) {
    // A built-in icon takes precedence and the early return skips the key, the fetch and the cache
    // lookup.
    val builtin = HomeIcons.builtinIcon(name, url)
    if (builtin != null) {
        MenuIconTile(builtin, name, size, Modifier.testTag("sc_icon_builtin"),
            styleKey = HomeIcons.builtinStyle(name))
        return
    }
    val key = HomeIcons.siteKey(url)
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The fetch runs only when the caller allows it and the URL produced a site key.
    if (fetch && key != null) {
        // Fetch the site's icon from its root; fall back to the raw URL if it can't be parsed.
        LaunchedEffect(key) {
            val site = runCatching { "https://${URI(url).host}/" }.getOrDefault(url)
            OttIcons.ensureUrl(ctx, key, site, scope)
        }
    }
    // The cache is read even when fetch is false, so an icon stored earlier under the same key
    // still shows.
    val favicon: Bitmap? = key?.let { OttIcons.icons[it] }
    // Each Long in the pair is wrapped with Color(...) to form the tile's two gradient colours.
    val (c1, c2) = HomeIcons.monoGradient(idx)
    MenuIconTile(
        icon = Icons.Default.Public, label = name, size = size,
        modifier = Modifier.testTag(if (favicon != null) "sc_icon_site" else "sc_icon_mono"),
        colors = Color(c1) to Color(c2),
        content = {
            if (favicon != null) {
                // The white badge is 70% of the tile with corners at 20%. At the default size 54
                // that is a 37.8dp box with 10.8dp corners, and the image inside is padded by
                // 3.78dp.
                Box(
                    modifier = Modifier.size((size * 0.70f).dp).clip(RoundedCornerShape((size * 0.20f).dp))
                        .background(Brush.linearGradient(listOf(Color.White, Color(0xFFEFF3FA)))),
                    contentAlignment = Alignment.Center,
                ) {
                    Image(
                        bitmap = favicon.asImageBitmap(), contentDescription = name,
                        modifier = Modifier.fillMaxSize().padding((size * 0.07f).dp),
                        contentScale = ContentScale.Fit,
                    )
                }
            } else {
                // The monogram font is 42% of the tile size, so 54 gives 22.68sp.
                Text(HomeIcons.monogram(name), color = Color(0xFF2A86B4),
                    fontSize = (size * 0.42f).sp, fontWeight = FontWeight.ExtraBold)
            }
        },
    )
}

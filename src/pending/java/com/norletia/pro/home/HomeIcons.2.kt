package com.norletia.pro.home

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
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
import com.norletia.pro.nextgen.QuickAction
import com.norletia.pro.ott.OttIcons
import com.norletia.pro.ui.menu.MenuIconTile
import java.net.URI

/** Home-screen icons on the shared menu tile. */
@Composable
fun QuickActionIcon(action: QuickAction, size: Int = 40, pressed: Boolean = false) {
    MenuIconTile(
        icon = HomeIcons.quickIcon(action), label = action.label, sizeDp = size,
        modifier = Modifier.testTag("qa_icon_${action.name}"),
        style = HomeIcons.quickStyle(action),
        pressed = pressed,
        iconScale = 0.45f,
    )
}

@Composable
fun ShortcutIcon(name: String, url: String, idx: Int, size: Int = 54, fetch: Boolean = true) {
    val builtin = HomeIcons.builtinIcon(name, url)
    // A builtin match returns before any fetch or gradient is set up.
    if (builtin != null) {
        MenuIconTile(builtin, name, size, Modifier.testTag("sc_icon_builtin"),
            style = HomeIcons.builtinStyle(name))
        return
    }
    val key = HomeIcons.siteKey(url)
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // With fetch off, an icon already in OttIcons.icons still shows; nothing new is requested.
    if (fetch && key != null) {
        // Fetch the site's icon from its root; fall back to the raw URL if it can't be parsed.
        LaunchedEffect(key) {
            val site = runCatching { "https://${URI(url).host}/" }.getOrDefault(url)
            OttIcons.ensureUrl(ctx, key, site, scope)
        }
    }
    // A null key or a missing cache entry falls through to the monogram tile.
    val favicon: Bitmap? = key?.let { OttIcons.icons[it] }
    // The index picks the tile's gradient, so letter-only tiles differ by position.
    val (c1, c2) = HomeIcons.monoGradient(idx)
    MenuIconTile(
        icon = Icons.Default.Public, label = name, sizeDp = size,
        modifier = Modifier.testTag(if (favicon != null) "sc_icon_site" else "sc_icon_mono"),
        gradient = Color(c1) to Color(c2),
        content = {
            if (favicon != null) {
                // Sizes scale with the tile: at size 54 the box is 37.8dp with 10.8dp corners, and
                // the image has 3.78dp padding.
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
                // At size 54 the monogram is 22.68sp.
                Text(HomeIcons.monogram(name), color = Color(0xFF2A86B4),
                    fontSize = (size * 0.42f).sp, fontWeight = FontWeight.ExtraBold)
            }
        },
    )
}

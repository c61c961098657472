/*
 * Shows web music services as a two-column grid of tappable tiles, and shows one chosen service
 * full screen inside an embedded web view supplied by OnlineWeb. OnlineMusicGrid passes the tapped
 * platform to its caller through onOpen, and the caller then shows OnlineMusicPlayer for it. The
 * player gets its view from OnlineWeb.obtain and sends back navigation into the page's history
 * before minimizing. It drives playback through OnlineWeb scripts and its toggle and stop calls.
 * When the player leaves composition the view is detached from its parent, and OnlineWeb.detach
 * runs only if OnlineWeb still holds that same view.
 */
package com.norletia.pro.music

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.activity.compose.BackHandler

/**
 * Each entry pairs a display name, a start URL and a packed ARGB color literal that the grid turns
 * into the badge color through Color(Long); list order is tile order, row by row.
 */
val ONLINE_PLATFORMS = listOf(
    OnlinePlatform("Spotify", "https://open.spotify.com", 0xFF1DB954),
    OnlinePlatform("SoundCloud", "https://m.soundcloud.com", 0xFFFF5500),
    OnlinePlatform("JioSaavn", "https://www.jiosaavn.com", 0xFF2BC5B4),
    OnlinePlatform("Gaana", "https://gaana.com", 0xFFE72C30),
    OnlinePlatform("Apple Music", "https://music.apple.com", 0xFFFA243C),
    OnlinePlatform("Amazon Music", "https://music.amazon.in", 0xFF00A8E1),
    OnlinePlatform("Wynk Music", "https://wynk.in/music", 0xFFE21B23),
    OnlinePlatform("Deezer", "https://www.deezer.com", 0xFFA238FF),
    OnlinePlatform("Audiomack", "https://audiomack.com", 0xFFFFA200),
    OnlinePlatform("Dailymotion", "https://www.dailymotion.com", 0xFF0D0D0D)
)

@Composable
fun OnlineMusicGrid(onOpen: (OnlinePlatform) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        Text("Sign in with your own account. Each service's official web player opens inside NorleTia Music Pro and stays signed in.", Modifier.padding(4.dp), color = Color(0xFF51607A), fontSize = 12.sp)
        // chunked(2) splits the ten platforms into five rows of two, and an odd count would leave
        // one tile in the last row.
        ONLINE_PLATFORMS.chunked(2).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                row.forEach { p ->
                    Row(
                        Modifier.weight(1f).padding(vertical = 5.dp).clip(RoundedCornerShape(14.dp))
                            .background(Color(0xF2FFFFFF)).clickable { onOpen(p) }.padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(Modifier.size(30.dp).clip(CircleShape).background(Color(p.color)), contentAlignment = Alignment.Center) {
                            // The badge shows the name's first character, and take(1) gives an
                            // empty string for an empty name instead of throwing.
                            Text(p.name.take(1), color = Color.White, fontWeight = FontWeight.Bold)
                        }
                        Spacer(Modifier.width(8.dp))
                        Text(p.name, color = Color(0xFF0A1F3D), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                // A lone tile gets an equal-weight spacer beside it so it keeps half the width
                // instead of stretching; with ten entries no row takes this path.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

// Full-screen in-app browser for one platform; it can be minimized or closed.
@Composable
fun OnlineMusicPlayer(p: OnlinePlatform, onMinimize: () -> Unit, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // remember(p) keeps the same view object across recompositions and asks OnlineWeb again only
    // when the platform changes.
    val view = remember(p) { OnlineWeb.obtain(ctx, p) }
    // System back walks the page's own history first and minimizes only when none is left,
    // matching the on-screen back button.
    BackHandler { if (view.canGoBack()) view.goBack() else onMinimize() }

    Column(
        Modifier.fillMaxSize().background(Color.White).statusBarsPadding().navigationBarsPadding()
    ) {
        Row(Modifier.fillMaxWidth().padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { if (view.canGoBack()) view.goBack() else onMinimize() }) { Icon(Icons.Filled.ArrowBack, "Back") }
            Text(p.name, Modifier.weight(1f), fontWeight = FontWeight.Bold)
            // Seeks the first video or audio element in the page back 10 seconds, clamped at 0; a
            // page without such an element is left unchanged.
            IconButton(onClick = { OnlineWeb.js("(function(){var m=document.querySelector('video,audio');if(m){m.currentTime=Math.max(0,m.currentTime-10);}})();") }) { Icon(Icons.Filled.Replay10, "Back 10s") }
            // play/pause
            IconButton(onClick = { OnlineWeb.toggle() }) { Icon(Icons.Filled.PlayArrow, "Play/Pause") }
            // Forward seeking has no upper clamp, so a time past the end is left to the media
            // element to handle.
            IconButton(onClick = { OnlineWeb.js("(function(){var m=document.querySelector('video,audio');if(m){m.currentTime=m.currentTime+10;}})();") }) { Icon(Icons.Filled.Forward10, "Forward 10s") }
            IconButton(onClick = onMinimize) { Icon(Icons.Filled.KeyboardArrowDown, "Minimize") }
            // Playback is stopped through OnlineWeb before the caller is told to close, so closing
            // does not leave audio running.
            IconButton(onClick = { OnlineWeb.stop(); onClose() }) { Icon(Icons.Filled.Close, "Stop") }
        }
        // key(view) creates a new AndroidView when the view object changes; without it, factory
        // would not run again and the old view would stay on screen.
        key(view) {
            // Android throws when a view that already has a parent is added to another one, so the
            // shared view is removed from its earlier parent first.
            AndroidView(factory = {
                (view.parent as? android.view.ViewGroup)?.removeView(view)   // take it from any previous parent before attaching here
                view
            }, modifier = Modifier.fillMaxSize())
        }
    }

    // Detach (don't destroy) the WebView on exit.
    DisposableEffect(view) {
        onDispose {
            // Any error from the removal is swallowed so that disposal still reaches the detach
            // check below.
            try { (view.parent as? android.view.ViewGroup)?.removeView(view) } catch (_: Throwable) {}
            // A replaced session's wrapper already belongs to the new view and is left alone.
            if (OnlineWeb.view === view) OnlineWeb.detach()
        }
    }
}

/*
 * Renders a full-screen car playback view in Jetpack Compose that reads the shared MusicEngine
 * state and sends button taps back to it. CarModeScreen collects MusicEngine.state, so the title,
 * artist and play/pause icon recompose whenever playback changes, while the previous, toggle and
 * next taps call MusicEngine directly. Navigation belongs to the caller: the close icon and system
 * back both call onClose, and the bottom button calls onVoice.
 */
package com.norletia.pro.music

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norletia.pro.ui.glass.GlassIcon

/**
 * Auto / car-style playback surface.
 *
 * Full-screen, dark, low-distraction, with oversized media controls.
 * Large touch targets and a voice entry point keep the driver's eyes on the road.
 */
@Composable
fun CarModeScreen(onVoice: () -> Unit, onClose: () -> Unit) {
    // The context is read here during composition because composition locals cannot be read inside
    // the click lambda that later passes it to toggle.
    val context = LocalContext.current
    // collectAsState with no initial value subscribes to a StateFlow, so every new state value
    // triggers recomposition of this screen.
    val nowPlaying by MusicEngine.state.collectAsState()
    // System back calls the same onClose as the close icon, so both ways out of car mode behave
    // the same.
    BackHandler { onClose() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(CarBg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically) {
            Text("NorleTia Music Pro · Car", color = Color.White, fontSize = 22.sp,
                fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = onClose) { GlassIcon(Icons.Default.Close, "Close", Modifier, Color.White) }
        }

        // This spacer and the one below share the leftover height equally, which centres the track
        // text and controls between the header row and the voice button.
        Spacer(Modifier.weight(1f))

        // When nothing is playing, the title falls back to a placeholder and the artist line
        // renders blank instead of disappearing, so the layout height stays the same.
        val current = nowPlaying.current
        Text(current?.title ?: "Nothing playing", color = Color.White, fontSize = 30.sp,
            fontWeight = FontWeight.Bold, maxLines = 2)
        Text(nowPlaying.current?.artist ?: "", color = CarAccent, fontSize = 20.sp)
        Spacer(Modifier.height(40.dp))

        // Big controls
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            IconButton(onClick = { MusicEngine.prev() }, modifier = Modifier.size(96.dp)) {
                GlassIcon(Icons.Default.SkipPrevious, "Previous", Modifier.size(96.dp), Color.White)
            }
            // The clip comes before the background, so the accent fill is drawn as a circle.
            // Toggle receives the context, while prev and next take no arguments.
            IconButton(onClick = { MusicEngine.toggle(context) },
                modifier = Modifier.size(128.dp).clip(CircleShape).background(CarAccentSoft)) {
                // Shows Pause while playing and PlayArrow otherwise, so the icon names the action
                // a tap will perform.
                GlassIcon(
                    if (nowPlaying.playing) Icons.Default.Pause else Icons.Default.PlayArrow,
                    "Play / pause",
                    Modifier.size(96.dp),
                    Color.White,
                )
            }
            IconButton(onClick = { MusicEngine.next() }, modifier = Modifier.size(96.dp)) {
                GlassIcon(Icons.Default.SkipNext, "Next", Modifier.size(96.dp), Color.White)
            }
        }

        Spacer(Modifier.weight(1f))

        // Bottom bar: voice
        Button(
            onClick = onVoice,
            modifier = Modifier.fillMaxWidth().height(72.dp),
            colors = ButtonDefaults.buttonColors(containerColor = CarBlue),
        ) { Text("🎤  Voice Assistant", fontSize = 20.sp, color = Color.White) }
    }
}

/**
 * This palette is private to this file. CarAccent tints the artist line, CarAccentSoft fills the
 * play/pause circle and CarBlue colours the voice button.
 */
private val CarBg = Color(0xFF0B1220)
private val CarAccent = Color(0xFF9FB3D1)
private val CarAccentSoft = Color(0xFF7C3AED)
private val CarBlue = Color(0xFF1E3A8A)

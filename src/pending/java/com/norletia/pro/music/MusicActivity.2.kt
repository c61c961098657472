package com.norletia.pro.music

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import com.norletia.pro.ui.Notices
import com.norletia.pro.ui.glass.Icon
import com.norletia.pro.ui.theme.ActiveTrendingTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Readers and writers for the music screen's state holders.
private fun searchLambda2(state: MutableState<Boolean>): Boolean = state.value
private fun searchLambda3(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun searchLambda6(state: MutableState<List<Track>>): List<Track> = state.value
private fun searchLambda10(state: MutableState<Int>, value: Int) {
    state.value = value
}
private fun searchLambda9(state: MutableState<Int>): Int = state.value
private fun searchLambda12(state: MutableState<String>): String = state.value

internal fun searchLambda15(state: MutableState<Set<String>>): Set<String> = state.value

private fun searchLambda18(state: MutableState<Boolean>): Boolean = state.value
internal fun searchLambda19(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun searchLambda21(state: MutableState<Boolean>): Boolean = state.value
internal fun searchLambda22(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun searchLambda24(state: MutableState<Boolean>): Boolean = state.value
internal fun searchLambda25(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun searchLambda27(state: MutableState<Boolean>): Boolean = state.value
private fun searchLambda28(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun searchLambda30(state: MutableState<Boolean>): Boolean = state.value
private fun searchLambda31(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun searchLambda33(state: MutableState<OnlinePlatform>): OnlinePlatform = state.value
private fun searchLambda36(state: MutableState<Int>): Int = state.value
private fun searchLambda37(state: MutableState<Int>, value: Int) {
    state.value = value
}

/** Launch the platform speech-recognition intent; toast when none is available. */
internal fun startVoice(launcher: ManagedActivityResultLauncher<Intent, ActivityResult>, context: Context) {
    // Any failure, including one thrown while building the intent, gets the same toast.
    runCatching { launcher.launch(VoiceSearch.intent()) }
        .onFailure { Notices.toast(context, "No speech recognizer on this device") }
}

private fun searchLambda45(state: MutableState<Int>): Int = state.value
private fun searchLambda46(state: MutableState<Int>, value: Int) {
    state.value = value
}
private fun searchLambda51(state: MutableState<Boolean>): Boolean = state.value
private fun searchLambda52(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun searchLambda54(state: MutableState<Track>): Track = state.value
private fun searchLambda57(state: MutableState<Boolean>): Boolean = state.value
private fun searchLambda58(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
private fun Artwork(t: Track, size: Dp, corner: Dp, maxPx: Int) {
    val ctx = LocalContext.current
    val tp = ActiveTrendingTheme.palette
    // Bitmap decode happens off the main thread inside rememberArt; the Image
    // flips to the real cover once it lands, gradient + glyph meanwhile.
    val art = rememberArt(t, maxPx)
    // The gradient is painted behind both the image and the glyph.
    Box(
        modifier = Modifier.size(size).clip(RoundedCornerShape(corner))
            .background(Brush.linearGradient(listOf(tp.bright, tp.deep))),
        contentAlignment = Alignment.Center,
    ) {
        if (art != null) {
            // Crop fills the square box and trims non-square covers; the box's clip rounds the
            // corners.
            Image(
                bitmap = art.asImageBitmap(),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            // The glyph is half the box size and centred by the box's alignment.
            Icon(Icons.Default.MusicNote, null, Modifier.size(size / 2), Color.White)
        }
    }
}

/**
 * Loads a track's cover bitmap on the IO dispatcher, keyed on [artKey].
 * Returns null until a bitmap has been loaded.
 */
@Composable
fun rememberArt(t: Track, maxPx: Int): Bitmap? {
    val ctx = LocalContext.current
    val key = artKey(t)
    // Keyed on the same string as the effect, so a new track starts back at null and shows the
    // placeholder rather than the previous track's cover.
    val bmp = remember(key) { mutableStateOf<Bitmap?>(null) }
    // Restarting on each new key cancels the previous load, so a cover for an earlier track can
    // never land after the current one is showing.
    LaunchedEffect(key) {
        // The write happens only after withContext returns, back in the effect's context; a null
        // from loadArtwork leaves the placeholder in place.
        bmp.value = withContext(Dispatchers.IO) { t.loadArtwork(ctx, maxPx) }
    }
    return bmp.value
}

// Rounds a playback speed to the nearest quarter for display.
fun speedLabel(speed: Float): String = (Math.round(speed * 4f) / 4f).toString()

/**
 * A change to the uri, artwork URL or album id yields a new key and a fresh load; tracks that
 * match on all three share one key.
 */
fun artKey(t: Track): String = "${t.uri}|${t.artUrl}|${t.albumId}"

package com.norletia.pro.settings

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.browser.ExternalLinkMode
import com.norletia.pro.i18n.AppLang
import com.norletia.pro.ui.overlay.GlassPopup
import kotlin.collections.listOf

@Composable @OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
fun SettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Intercepts the system back gesture so it goes through onBack rather than the activity's
    // default back handling.
    androidx.activity.compose.BackHandler { onBack() }
    // These values are read from preferences once, when the screen enters composition. After that,
    // each toggle writes to both the state and the preferences.
    val loopAudio = remember { mutableStateOf(PlaybackSettings.loopAudio(context)) }
    val loopVideo = remember { mutableStateOf(PlaybackSettings.loopVideo(context)) }
    val bgPlay = remember { mutableStateOf(PlaybackSettings.backgroundPlay(context)) }
    val videoAudio = remember { mutableStateOf(PlaybackSettings.videoAudio(context)) }

    // Overlay layout & toast style
    val useEmoji = remember { mutableStateOf(FontMode.useEmoji(context)) }

    val bgStyle = remember { mutableStateOf(ToastStyle.backgroundStyle(context)) }

    val pdfAnnotation = remember { mutableStateOf(true) }
    val vidThumb = remember { mutableStateOf(true) }
    val imgThumb = remember { mutableStateOf(true) }
    val bionicReading = remember { mutableStateOf(true) }
    val xrayMode = remember { mutableStateOf(true) }
    val declutter = remember { mutableStateOf(true) }
    val proxyEnabled = remember { mutableStateOf(ProxySettings.enabled(context)) }
    val readerTTS = remember { mutableStateOf(true) }
    val shakeUpdate = remember { mutableStateOf(true) }
    val language = remember { mutableStateOf(AppLang.getLang(context)) }
    val extMode = remember { mutableStateOf(ExternalLinkMode.get(context)) }
    val relaxFullscreen = remember { mutableStateOf(true) }
    val recordSnackbar = remember { mutableStateOf(true) }
    val recordIndicatorClean = remember { mutableStateOf(true) }

    val picker = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri != null) {
            // Copy errors are caught here so they do not propagate out of the activity-result
            // callback.
            runCatching {
                // Every picked image goes to the same path, filesDir/avian_bgs/bg, so a new pick
                // replaces the previous file. mkdirs is a no-op when the folder already exists.
                val dir = java.io.File(context.filesDir, "avian_bgs"); dir.mkdirs()
                java.io.File(dir, "bg").outputStream().use { out -> context.contentResolver.openInputStream(uri)?.copyTo(out) }
            }
            // Both the preference and the local state are updated, so the stored style and what
            // this screen holds agree without a reload.
            ToastStyle.setBackground(context, "img"); bgStyle.value = "img"
            android.widget.Toast.makeText(context, "Image background set", android.widget.Toast.LENGTH_SHORT).show()
        }
    }
    // The end point is a fixed pixel offset, so screens larger than 1200 × 1800 px show the end
    // colour past that point, because the gradient clamps.
    val grad = Brush.linearGradient(listOf(Color(0xFF0B2351), Color(0xFF040A1E)), start = Offset(0f, 0f), end = Offset(1200f, 1800f))
    Box(Modifier.fillMaxSize()) {
        // The gradient is drawn in a sibling layer without systemBarsPadding, so it fills behind
        // the system bars while the content stays inset.
        Box(Modifier.fillMaxSize().background(grad))
        Column(Modifier.fillMaxSize().systemBarsPadding().padding(16.dp)) {
            Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.Outlined.ArrowBack, null, tint = GlassPopup.ink) }
                Text(AppLang.t("Settings"), color = GlassPopup.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 4.dp))
            }
            // Only this inner column scrolls, so the back button and title stay fixed at the top.
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Group("Language")
                // Cycles through AppLang.SUPPORTED in order and wraps around: with three entries,
                // index 2 goes to (2 + 1) % 3 = 0. An unknown current value gives index -1, which
                // is raised to 0, so the next pick is the second entry.
                androidx.compose.material3.TextButton(onClick = {
                    val values = AppLang.SUPPORTED; val i = values.indexOf(language.value).coerceAtLeast(0)
                    val next = values[(i + 1) % values.size]; language.value = next; AppLang.setLang(context, next)
                    android.widget.Toast.makeText(context, "Language: ${AppLang.NAMES[next]}", android.widget.Toast.LENGTH_SHORT).show()
                }) { Text("${AppLang.t("Interface language")}: ${AppLang.NAMES[language.value] ?: "English"}", color = GlassPopup.accent) }
                // Stores the chosen external-link mode in the state and in the preferences.
                fun pick(mode: String) { extMode.value = mode; ExternalLinkMode.set(context, mode) }
                // NEXT_EXT gives the mode that follows the current one. A mode with no entry falls
                // back to "ask".
                androidx.compose.material3.TextButton(onClick = {
                    val next = AppLang.NEXT_EXT[extMode.value] ?: "ask"; pick(next)
                    val nm = when (next) { ExternalLinkMode.APP -> "${AppLang.t("Open links in app")}"; ExternalLinkMode.BROWSER -> "${AppLang.t("Open links in browser")}"; else -> "${AppLang.t("Ask")}" }
                    android.widget.Toast.makeText(context, nm, android.widget.Toast.LENGTH_SHORT).show()
                }) {
                    // The label is built from the stored state, not from NEXT_EXT. Any value other
                    // than APP or BROWSER is shown as "Ask".
                    val nm = when (extMode.value) { ExternalLinkMode.APP -> "${AppLang.t("Open links in app")}"; ExternalLinkMode.BROWSER -> "${AppLang.t("Open links in browser")}"; else -> "${AppLang.t("Ask")}" }
                    Text("${AppLang.t("External links")}: $nm", color = GlassPopup.accent)
                }
                Group("Appearance")
                ToggleRow("Emoji UI", useEmoji.value) { useEmoji.value = it; FontMode.setEmoji(context, it) }
                Group("Toast background")
                androidx.compose.material3.FilledTonalButton(onClick = { picker.launch("image/*") }) { Text("${AppLang.t("Pick an image")}…") }

Group("Popup window layout")
                ToggleRow("Auto-pin PDF tools", pdfAnnotation.value) { pdfAnnotation.value = it; InjectPrefs.setPdfAutoPin(context, it) }
                ToggleRow("Live video thumbnails (dev build only)", vidThumb.value) { vidThumb.value = it; InjectPrefs.setVideoThumbs(context, it) }
                ToggleRow("Minimal toasts (dev build only)", imgThumb.value) { imgThumb.value = it; ImageThumbs.setEnabled(context, it) }
                Group("Reading tools")
                ToggleRow("Bionic reading mode", bionicReading.value) { bionicReading.value = it; BionicReadingSettings.set(context, it) }
                ToggleRow("X-Ray Mode", xrayMode.value) { xrayMode.value = it; XRayModeSettings.set(context, it) }
                ToggleRow("Auto-Declutter", declutter.value) { declutter.value = it; DeclutterSettings.set(context, it) }
                Group("Network proxy")
                ToggleRow("Route traffic via proxy", proxyEnabled.value) { proxyEnabled.value = it; ProxySettings.setEnabled(context, it) }
                Group("Misc")
                ToggleRow("Background music player", readerTTS.value) { readerTTS.value = it; ReaderTtsSettings.set(context, it) }
                ToggleRow("Orientation (auto · lock)", shakeUpdate.value) { shakeUpdate.value = it; ShakeUpdateSettings.set(context, it) }
                Group("Playback")
                ToggleRow("Loop audio", loopAudio.value) { loopAudio.value = it; PlaybackSettings.setLoopAudio(context, it) }
                ToggleRow("Loop video", loopVideo.value) { loopVideo.value = it; PlaybackSettings.setLoopVideo(context, it) }
                ToggleRow("Background play", bgPlay.value) { bgPlay.value = it; PlaybackSettings.setBackgroundPlay(context, it) }
                ToggleRow("Video audio", videoAudio.value) { videoAudio.value = it; PlaybackSettings.setVideoAudio(context, it) }
                Group("Recording")
                ToggleRow("Hide recording indicator", recordIndicatorClean.value) {
                    recordIndicatorClean.value = it; RecordSettings.hideIndicatorSet(context, it)
                }
                ToggleRow("Skip rec. toast", recordSnackbar.value) {
                    recordSnackbar.value = it; RecordSettings.skipToastSet(context, it)
                }
                ToggleRow("Relax control overlay", relaxFullscreen.value) {
                    relaxFullscreen.value = it; ControlRelax.set(context, it)
                }
            }
        }
    }
}

/** A bold, translated section heading. */
@Composable private fun Group(title: String) {
    // Callers pass English keys, and the text is translated when it is drawn.
    Text(AppLang.t(title), Modifier.padding(top = 16.dp, bottom = 8.dp), color = Color(0xFF0F6F7A), fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

/** A flat toggle row that uses the overlay's glass switch. */
@Composable private fun ToggleRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // One shape is shared by the clip and both borders so their corners line up.
    val row = androidx.compose.foundation.shape.RoundedCornerShape(16.dp)
    // Clipping comes before the background so the gradient takes the rounded corners. The 0.7 dp
    // hair border is drawn on top of the 1 dp white one.
    Row(Modifier.fillMaxWidth()
        .padding(horizontal = 0.dp, vertical = 4.dp)
        .clip(row)
        .background(Brush.verticalGradient(listOf(Color(0xF7FFFFFF), Color(0xF0E8F6F9))))
        .border(1.dp, Color.White, row)
        .border(0.7.dp, GlassPopup.hair, row)
        .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The weight makes the label take the free width, which pushes the switch to the end of
        // the row.
        Text(AppLang.t(label), Modifier.weight(1f), color = GlassPopup.ink)
        com.norletia.pro.ui.overlay.GlassSwitch(checked, onChange)
    }
}

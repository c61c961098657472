package com.norletia.pro.ui.sheets

import android.speech.tts.TextToSpeech
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.ui.components.FloatingTools
import com.norletia.pro.ui.components.toolScale
import com.norletia.pro.ui.glass.Icon

@Composable
fun FloatingTtsControls(
    state: BrowserUiState,
    vm: BrowserViewModel,
    tts: TextToSpeech? = null,
    onExtractAndSpeak: () -> Unit = { vm.readAloud() },
) {
    // Stays visible while speech is still running even after TTS is switched off, so playback can
    // still be stopped.
    if (!state.ttsEnabled && !state.ttsSpeaking) return
    // Never shown over the home screen.
    if (state.showHome) return
    // Resizable: tap the trailing size chip to cycle the bubble size (tool id "tts").
    val tier = FloatingTools.sizeOf("tts")
    Row(verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .toolScale(tier.scale)
            .clip(RoundedCornerShape(28.dp))
            .background(Color(0xEE222222)).padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        IconButton({ vm.closeTtsReader() }) { Icon(Icons.Default.Close, "Close", tint = Color.White) }
        IconButton({ vm.ttsPrevious() }) { Icon(Icons.Default.SkipPrevious, "Previous", tint = Color.White) }
        // Three-way toggle. Active speech pauses, a paused session resumes, and only when nothing
        // is speaking does it start a fresh read through onExtractAndSpeak, which defaults to
        // vm.readAloud().
        IconButton({
            when {
                state.ttsSpeaking && !state.ttsPaused -> vm.ttsPause()
                state.ttsPaused -> vm.ttsResume()
                else -> onExtractAndSpeak()
            }
        }) {
            // Pause shows only while speaking and not paused, matching the toggle's first branch.
            Icon(if (state.ttsSpeaking && !state.ttsPaused) Icons.Default.Pause else Icons.Default.PlayArrow,
                "Play / pause", tint = Color.White)
        }
        IconButton({ vm.ttsNext() }) { Icon(Icons.Default.SkipNext, "Next", tint = Color.White) }
        if (state.ttsTotal > 0) {
            // ttsIndex is zero-based, so the first of five segments shows "1/5". The counter is
            // hidden while ttsTotal is 0.
            Text("${state.ttsIndex + 1}/${state.ttsTotal}", color = Color.White, fontSize = 11.sp,
                modifier = Modifier.padding(end = 6.dp))
        }
        // Size chip: tap to cycle to the next size.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(Color.White.copy(alpha = 0.14f))
                .clickable { FloatingTools.sizes["tts"] = FloatingTools.next(tier) }
                .padding(horizontal = 8.dp, vertical = 4.dp),
        ) {
            Text(tier.label, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }
}

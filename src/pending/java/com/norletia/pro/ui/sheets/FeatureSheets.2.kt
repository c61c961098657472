package com.norletia.pro.ui.sheets

import android.speech.tts.TextToSpeech
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.ui.overlay.ModalBottomSheet
import com.norletia.pro.ui.theme.Frost
import com.norletia.pro.ui.theme.Glass

// Text-to-speech bottom sheet: reader playback status, play/stop, speed and the floating-controls toggle.
@Composable
fun TtsEnableSheet(
    state: BrowserUiState,
    vm: BrowserViewModel,
    tts: TextToSpeech? = null,
    onDetailedSettings: () -> Unit = {}
) {
    // Returning before remember drops the sheet state whenever the sheet is hidden, so each
    // opening starts from a fresh, fully expanded state.
    if (!state.showTtsSheet) return
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = { vm.openTtsSheet(false) },
        sheetState = sheetState,
        containerColor = Glass.container,
        contentColor = Glass.ink
    ) {
        Column(Modifier.fillMaxWidth().padding(20.dp).navigationBarsPadding()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Text to Speech", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color(0xFF1B1F2A), modifier = Modifier.weight(1f))
                // This sheet is closed before the callback runs, so it does not stay open under
                // the detailed settings. The text link below does the same.
                IconButton(onClick = { vm.openTtsSheet(false); onDetailedSettings() }, content = {
                    Icon(Icons.Outlined.Settings, contentDescription = "Detailed settings", tint = Color(0xFF1B1F2A))
                })
            }

            // The paused branch is checked after the speaking branch and does not test ttsSpeaking
            // itself, so ttsPaused alone selects it.
            val status = when {
                // ttsIndex is zero-based, so it is shown plus one. The total is raised to at least
                // 1 so the label never reads "/0". For example, index 0 with total 0 shows "1/1".
                state.ttsSpeaking && !state.ttsPaused -> "Reading… ${state.ttsIndex + 1}/${state.ttsTotal.coerceAtLeast(1)}"
                state.ttsPaused -> "Paused at ${state.ttsIndex + 1}/${state.ttsTotal.coerceAtLeast(1)}"
                else -> "Reads the current page aloud. The page stays open."
            }
            Text(status, modifier = Modifier.padding(vertical = 6.dp), fontSize = 13.sp, color = Frost.popInk)

            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // While speaking, this button only toggles pause and resume. startReading runs
                // only when nothing is speaking, so a paused session is resumed, not restarted.
                Button(
                    onClick = {
                        if (state.ttsSpeaking) if (state.ttsPaused) vm.resumeReading() else vm.pauseReading()
                        else vm.startReading()
                    },
                    modifier = Modifier.weight(1f),
                    content = {
                        Icon(
                            if (state.ttsSpeaking && !state.ttsPaused) Icons.Outlined.Pause else Icons.Outlined.PlayArrow,
                            contentDescription = null
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(if (state.ttsSpeaking && !state.ttsPaused) "Pause" else "Play")
                    }
                )
                OutlinedButton(onClick = { vm.stopReading() }, modifier = Modifier.weight(1f), content = {
                    Icon(Icons.Outlined.Stop, contentDescription = null, tint = Color(0xFF1B1F2A))
                    Spacer(Modifier.width(6.dp))
                    Text("Stop", color = Color(0xFF1B1F2A))
                })
            }

            // Speed.
            Text("Speed ${"%.1f".format(state.ttsRate)}×", fontSize = 13.sp, color = Color(0xFF1B1F2A), modifier = Modifier.padding(top = 8.dp))
            // Five steps across 0.5–2 give seven stops 0.25 apart: 0.5, 0.75, 1.0, 1.25, 1.5,
            // 1.75, 2.0. The one-decimal label above rounds the quarter values, so 0.75 shows as
            // "0.8".
            Slider(value = state.ttsRate, onValueChange = { v -> vm.setTtsRate(v) }, valueRange = 0.5f..2f, steps = 5)

            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Show floating reader controls", modifier = Modifier.weight(1f), color = Color(0xFF1B1F2A))
                // This switch only shows or hides the floating controls. It does not start or stop
                // reading.
                Switch(checked = state.ttsEnabled, onCheckedChange = { vm.setTtsEnabled(it) })
            }
            Text(
                text = "Detailed settings",
                modifier = Modifier.clickable { vm.openTtsSheet(false); onDetailedSettings() }.padding(vertical = 8.dp),
                color = Color(0xFF0B6BCB),
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(12.dp))
        }
    }
}

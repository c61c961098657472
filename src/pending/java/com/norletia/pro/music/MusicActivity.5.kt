package com.norletia.pro.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.ui.overlay.ModalBottomSheet

private val InkDark = Color(0xFF0A1F3D)

// ── EQ sheet (driven by live MusicEngine.State) ─────────────────────────
@Composable
private fun EqSheet(state: MusicEngine.State, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Color.White) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp).navigationBarsPadding()
                .verticalScroll(rememberScrollState())
        ) {
            Text("Equalizer", color = InkDark, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Eq10Panel(state)
            Spacer(Modifier.height(10.dp))
            // Eq10Panel is shown even when device effects are unavailable; only presets, bass
            // boost and surround depend on this check.
            if (!MusicEngine.effectsAvailable()) {
                Text("Device presets / bass boost aren't available on this device (or start playback first).", color = Color(0xFF4F5D6E))
            } else {
                val presets = MusicEngine.presets()
                // If the device reports no presets, the whole chip row, including Flat, is left
                // out.
                if (presets.isNotEmpty()) {
                    Text("Device presets", color = InkDark, fontWeight = FontWeight.SemiBold)
                    Row(Modifier.fillMaxWidth().horizontalScrollCompat().padding(vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        // A negative eqPreset means no device preset, so -1 selects Flat.
                        FilterChip(selected = state.eqPreset < 0, onClick = { PlaybackController.eqSetPreset(-1) },
                            label = { Text("Flat") })
                        presets.forEachIndexed { i, name ->
                            FilterChip(selected = state.eqPreset == i,
                                onClick = { PlaybackController.eqSetPreset(ctx, if (state.eqPreset == i) -1 else i) },
                                label = { Text(presetLabel(name)) })
                        }
                    }
                }
                Text("Bass boost", color = InkDark)
                // Before capabilities are probed, the slider stays enabled and no warning shows;
                // both switch only once the probe reports no bass support.
                if (!state.caps.bass && state.caps.probed) {
                    // Disabled slider: explain why.
                    Text(MusicEngine.unsupportedMessage("bass"), color = Color(0xFFC62828), fontSize = 12.sp)
                }
                // Strength 0..1000 maps onto the slider's default 0..1 range: 500 shows as 0.5,
                // and dragging to 0.737 sends 737, since toInt truncates.
                Slider(value = state.bass / 1000f, onValueChange = { PlaybackController.eqSetBass((it * 1000).toInt()) },
                    enabled = state.caps.bass || !state.caps.probed)
                Text("Surround (virtualizer)", color = InkDark)
                Slider(value = state.virtualizer / 1000f, onValueChange = { PlaybackController.eqSetVirtualizer((it * 1000).toInt()) },
                    enabled = state.caps.virtualizer || !state.caps.probed)
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}

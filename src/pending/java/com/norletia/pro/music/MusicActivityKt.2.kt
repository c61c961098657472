package com.norletia.pro.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal val InkDark = Color(0xFF0A1F3D)

@Composable
private fun Eq10Panel(state: MusicEngine.State) {
    val ctx = LocalContext.current
    val pro = state.pro
    val block = MusicEngine.unsupportedMessage("eq10")

    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "10-band advanced EQ" +
                when {
                    // DynamicsProcessing is named ahead of device bands when both are available.
                    state.caps.dynamics -> " · DynamicsProcessing"
                    state.caps.equalizer -> " · device bands"
                    else -> ""
                },
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            color = InkDark,
            modifier = Modifier.weight(1f)
        )
        // The switch stays usable even with a block message until the capabilities have been
        // probed, so it can still be tried on an unprobed device.
        Switch(
            checked = pro.eqOn,
            onCheckedChange = { MusicEngine.setEq10(ctx, it, pro.gains, pro.eqName) },
            enabled = block.isEmpty() || !state.caps.probed
        )
    }
    if (block.isNotEmpty()) Text(block, fontSize = 12.sp, color = Color(0xFFC62828))

    // Exclusive presets.
    Text("Exclusive presets", fontSize = 12.sp, color = Color(0xFF4F5D6E), modifier = Modifier.padding(top = 4.dp))
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScrollCompat()
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        // A chip is selected only while the EQ is on and its name matches the stored one.
        MusicPro.PRESETS.forEach { p ->
            FilterChip(
                selected = pro.eqOn && pro.eqName == p.name,
                onClick = { MusicEngine.setEq10(ctx, true, p.gainsDb, p.name) },
                label = { Text(p.name) }
            )
        }
    }

    // One slider per band.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(170.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // Any slider change sends the whole gain list under the name "Custom", which deselects
        // every preset chip.
        MusicPro.BANDS_HZ.forEachIndexed { i, hz ->
            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                // Bands with no stored gain show and start at 0 dB.
                val g = pro.gains.getOrElse(i) { 0f }
                // toInt truncates toward zero, so 3.5 shows as "+3" and -0.5 shows as "0".
                Text(
                    (if (g > 0) "+" else "") + g.toInt(),
                    fontSize = 9.sp,
                    color = InkDark
                )
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // The rotation is applied only when drawing, so layout still measures a
                    // horizontal slider. requiredWidth lets its 140dp length overflow the narrow
                    // column and become the vertical track.
                    Slider(
                        value = g,
                        onValueChange = { v ->
                            val next = pro.gains.toMutableList()
                            next[i] = (Math.round(v * 2) / 2f) // 0.5 dB steps
                            MusicEngine.setEq10(ctx, true, next, "Custom")
                        },
                        modifier = Modifier
                            .graphicsLayer { rotationZ = -90f }
                            .requiredWidth(140.dp),
                        valueRange = -12f..12f
                    )
                }
                // For example, 1000 shows as "1k".
                Text(
                    if (hz >= 1000) "${hz / 1000}k" else "$hz",
                    fontSize = 9.sp,
                    color = Color(0xFF4F5D6E)
                )
            }
        }
    }
}

package com.norletia.pro.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.datasaver.DataSaver
import com.norletia.pro.ui.overlay.Dialog
import com.norletia.pro.ui.theme.WorldStyles

@Composable
fun WorldStyleGallery(onPickPalette: (String) -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val styles = WorldStyles
    Dialog(onDismiss = onDismiss) {
        var query by remember { mutableStateOf("") }
        Surface(shape = RoundedCornerShape(20.dp), color = Color(0xF0101620)) {
            Column(Modifier.padding(16.dp)) {
                Text("🌍 WORLD STYLES", color = Color(0xFF00E5FF),
                    fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                Spacer(Modifier.height(8.dp))
                androidx.compose.material3.TextField(
                    value = query, onValueChange = { query = it }, singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("style_query"), placeholder = { Text("style + cue …") },
                )
                Spacer(Modifier.height(12.dp))
                // A blank query lists every style. Otherwise a style shows when its name or cue
                // contains the query, ignoring case.
                styles.filter { query.isBlank() || it.name.contains(query, true) || it.cue.contains(query, true) }.forEach { s ->
                    StyleCell(s.name, s.glyphs, s.neon, s.base, false) {
                        // When the data saver check returns true, the pick is only logged as
                        // blocked. The palette callback is skipped and the dialog stays open.
                        if (DataSaver.applyToBrowser(context)) { survo.appendRaw("DATA‑SAVER: blocked ${s.name}\n"); return@StyleCell }
                        // The callback runs before onDismiss, so the chosen name is delivered
                        // before the dialog closes.
                        onPickPalette(s.name); survo.appendRaw("🌍 World style → ${s.name}\n"); onDismiss()
                    }
                }
                 Spacer(Modifier.height(12.dp))
                Button(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) { Text("CLOSE") }
            }
        }
    }
}

/**
 * One tappable style tile. Selected only widens the neon border from 1dp to 2.5dp.
 */
@Composable
private fun StyleCell(name: String, glyphs: String, neon: Color, base: Color, selected: Boolean, onClick: () -> Unit) {
    Column(
        Modifier.padding(4.dp).clip(RoundedCornerShape(14.dp))
            .background(Brush.linearGradient(listOf(base, lerp(base, Color.Black, 0.5f))))
            .border(if (selected) 2.5.dp else 1.dp, neon, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick).padding(8.dp).testTag("style_${name}"),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { Text(glyphs, fontSize = 16.sp, maxLines = 1); Text(name, color = neon, fontSize = 11.sp, maxLines = 1) }
}

package com.norletia.pro.ui.sheets

import android.speech.tts.TextToSpeech
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.ui.theme.Frost
import java.util.Locale

/**
 * Returns null on the first composition. The effect's write to state then recomposes callers with
 * the engine, which may still be initialising.
 */
@Composable
fun rememberAppTts(): TextToSpeech? {
    val ctx = LocalContext.current
    val state = remember { mutableStateOf<TextToSpeech?>(null) }
    DisposableEffect(Unit) {
        // Declared before construction so the init callback can refer to its own instance.
        var tts: TextToSpeech? = null
        // The language is set only when init succeeds.
        tts = TextToSpeech(ctx) { status ->
            if (status == TextToSpeech.SUCCESS) tts?.language = Locale.getDefault()
        }
        state.value = tts
        // Speech is stopped before shutdown releases the engine.
        onDispose {
            tts?.stop()
            tts?.shutdown()
        }
    }
    return state.value
}

/** One labelled row showing whether an ad scope is blocked, with a switch to toggle it. */
@Composable
private fun AdScopeRow(label: String, blocked: Boolean, enabled: Boolean, onToggle: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("$label: ", color = Frost.PopInk, fontSize = 15.sp)
        Text(
            if (blocked) "Blocked" else "Allowed",
            modifier = Modifier.weight(1f),
            color = Color(if (blocked) 0xFF2E7D32 else 0xFFC62828),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
        // The new checked value is ignored. The switch moves only once the caller changes blocked.
        Switch(checked = blocked, onCheckedChange = { onToggle() }, enabled = enabled)
    }
}

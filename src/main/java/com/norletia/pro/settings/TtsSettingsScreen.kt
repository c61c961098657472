/*
 * Read-aloud settings page that keeps no state of its own. It shows the speed and the
 * reader-controls switch straight from the given state, and sends every change through the
 * view-model setters. So the controls move only once the new state comes back. A last button hands
 * off to the phone's system speech settings.
 */
package com.norletia.pro.settings

import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.setTtsEnabled
import com.norletia.pro.browser.setTtsRate
import com.norletia.pro.ui.theme.DarkInk
import com.norletia.pro.ui.theme.Frost

/** Detailed read-aloud settings: speed, the floating reader controls and the system voice settings. */
@Composable
fun TtsSettingsScreen(state: BrowserUiState, vm: BrowserViewModel, onBack: () -> Unit) {
    val ctx = LocalContext.current
    DarkInk {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "Back") }
                Text("Text to Speech", Modifier.weight(1f), fontWeight = FontWeight.SemiBold, fontSize = 18.sp)
            }
            Column(Modifier.padding(horizontal = 16.dp)) {
                // One decimal using the default locale, so a rate of 1.5 shows as "1.5×", and some
                // locales print a comma.
                Text("Speed ${"%.1f".format(state.ttsRate)}×", fontSize = 14.sp)
                // Five steps inside 0.5..2 give seven stops, 0.25 apart: 0.5, 0.75, 1.0 and so on
                // up to 2.0.
                Slider(value = state.ttsRate, onValueChange = { vm.setTtsRate(it) }, valueRange = 0.5f..2f, steps = 5)
                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Show floating reader controls", Modifier.weight(1f))
                    // The switch shows state.ttsEnabled only, so it flips once the setter has
                    // updated the state.
                    Switch(checked = state.ttsEnabled, onCheckedChange = { vm.setTtsEnabled(it) })
                }
                Text("Voices and languages come from the phone's text-to-speech engine.",
                    color = Frost.popInk, fontSize = 12.sp)
                TextButton(onClick = {
                    runCatching {
                        // If no activity handles this action, startActivity throws
                        // ActivityNotFoundException; runCatching turns that into the toast.
                        // NEW_TASK is needed because the context may not be an Activity.
                        ctx.startActivity(Intent("com.android.settings.TTS_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }.onFailure { vm.toast("No text-to-speech settings on this phone") }
                }) { Text("Voice & language (Android settings)") }
            }
        }
    }
}

/*
 * Renders a Row whose first button toggles voice input around the shared listening state and whose
 * second button just calls submit. While listening, a tap stops speech and clears the flag.
 * Otherwise the tap calls startVoice if a recognizer exists and reports permission, or else
 * requests the microphone permission.
 */
package com.norletia.pro.ui.components

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color

import com.norletia.pro.ui.glass.Icon as GlassIcon
import com.norletia.pro.voice.SpeechToText

// Mic toggle and submit buttons of the floating search field.
class VoiceRowContent(
    private val submit: () -> Unit,
    private val speech: SpeechToText?,
    private val startVoice: () -> Unit,
    private val micPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val listening: MutableState<Boolean>
) {

    @Composable
    operator fun invoke() {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = {
                if (listening.value) {
                    // runCatching swallows any exception from stop, so the flag is still reset; a
                    // null speech skips the call.
                    runCatching { speech?.stop() }
                    listening.value = false
                } else {
                    if (speech != null && speech.hasPermission()) {
                        startVoice()
                    } else {
                        // This branch also runs when speech is null, so the permission request
                        // happens even without a recognizer.
                        micPermission.launch(Manifest.permission.RECORD_AUDIO)
                    }
                }
            }) {
                // The tint follows listening, so the icon shows whether recording is active.
                GlassIcon(Icons.Default.Mic, "Voice search", tint = if (listening.value) Color(0xFF00897B) else Color(0xFF5A6070))
            }
            IconButton(onClick = submit) { Icon(Icons.Default.ArrowUpward, "Search", tint = Color.White) }
        }
    }
}

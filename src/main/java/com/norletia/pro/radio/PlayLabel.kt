/*
 * Labels the play button from the music state; reading it during composition re-renders Pause or
 * Play when playing changes.
 */
package com.norletia.pro.radio

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.norletia.pro.music.MusicEngine

internal class PlayLabel(
    private val music: State<MusicEngine.State>,
) {
    @Composable
    fun RowScope.Content() {
        Text(if (music.value.playing) "⏸ Pause" else "▶ Play")
    }
}

/*
 * Composable label whose text names the action a tap would take, switching between hide and show
 * as the subtitles state changes.
 */
package com.norletia.pro.media

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SubtitlesLabel(
    private val subtitlesOn: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(if (subtitlesOn.value) "Hide subtitles" else "Show subtitles")
    }
}

/*
 * Draws the microphone icon for voice search at 18dp in AI mode and 22dp otherwise. The tint is
 * teal while listening and the search-hint colour otherwise. Reading listening.value during
 * composition makes the icon recompose whenever capture starts or stops.
 */
package com.norletia.pro.home

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norletia.pro.ui.glass.Icon
import com.norletia.pro.ui.theme.NorletiaColors

@Composable
internal fun VoiceSearchIcon(aiMode: Boolean, listening: MutableState<Boolean>) {
    Icon(Icons.Default.Mic, "Voice search", Modifier.size(if (aiMode) 18.dp else 22.dp), tint = if (listening.value) NorletiaColors.teal else NorletiaColors.onSearchHint)
}

/*
 * Draws the radio panel on a full-size Surface, passing every held value and state straight
 * through to RadioPanelContent. The class holds only references. The same MutableState instances
 * go on to the panel, so any writes the panel makes to filter, pick, list, offline or loading
 * state are seen by whoever created those states.
 */
package com.norletia.pro.radio

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.norletia.pro.music.MusicEngine
import kotlinx.coroutines.CoroutineScope

internal class RadioSurfaceContent(
    private val nowUrl: String?,
    private val onDismiss: () -> Unit,
    private val ctx: Context,
    private val musicState: State<MusicEngine.State>,
    private val typedState: MutableState<String>,
    private val filterState: MutableState<Radio.Filter>,
    private val pickState: MutableState<Pick?>,
    private val listState: MutableState<List<Radio.Station>?>,
    private val offlineState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>,
    private val favsState: State<List<Radio.Station>>,
    private val scope: CoroutineScope,
) {
    @Composable
    operator fun invoke(boxScope: BoxScope) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Color(0xFFF6F8FC),
        ) {
            // Receives the same twelve arguments in the same order. The trailing call invokes the
            // result at once inside the Surface content. Nothing here is remembered, so it is
            // rebuilt on each recomposition.
            RadioPanelContent(
                nowUrl,
                onDismiss,
                ctx,
                musicState,
                typedState,
                filterState,
                pickState,
                listState,
                offlineState,
                loadingState,
                favsState,
                scope,
            )()
        }
    }
}

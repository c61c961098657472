package com.norletia.pro.radio

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.norletia.pro.music.MusicEngine
import kotlinx.coroutines.CoroutineScope

/**
 * Content of the radio screen's box. It passes every state holder it receives unchanged into
 * RadioPanelContent, so edits made in the panel land in the same states the screen reads.
 */
internal class RadioSurfaceContent(
    private val nowUrl: String?,
    private val onDismiss: () -> Unit,
    private val ctx: Context,
    private val musicState: State<MusicEngine.State>,
    private val typedState: MutableState<String>,
    private val filterState: MutableState<Radio.Filter>,
    private val pickState: MutableState<Pick?>,
    private val listState: MutableState<List<Radio.Station>>,
    private val offlineState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>,
    private val favsState: State<List<Radio.Station>>,
    private val scope: CoroutineScope,
) : Function3<BoxScope, Composer, Int, Unit> {
    override fun invoke(
        boxScope: BoxScope,
        composer: Composer,
        changed: Int,
    ) {
        // Nothing changed and the composer allows skipping: reuse the previous content.
        if ((changed and
                0x51) ==
            0x10 &&
            composer.skipping
        ) {
            // When skipping, the composer must still be moved past this group so later groups line
            // up. The previously emitted Surface stays as it was.
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                // Start and end are guarded by the same check, so every trace begun here is closed
                // below.
                traceEventStart(-449571583, changed, -1, "com.norletia.pro.radio.RadioScreen.<anonymous>.<anonymous> (RadioScreen.kt:56)")
            }
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = Color(0xFFF6F8FC),
                content = composableLambda(
                    composer,
                    -574316538,
                    true,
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
                    ),
                ),
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}

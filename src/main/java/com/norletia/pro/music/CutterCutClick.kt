/*
 * Trims the current track when clicked. It sets the busy flag, runs cutClip on the IO dispatcher
 * inside the given scope, and stores the returned Uri. It then clears busy and shows a toast based
 * on whether a Uri came back.
 */
package com.norletia.pro.music

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class CutterCutClick(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val ctx: Context,
    private val cur: Track,
    private val dur: Long,
    private val range: MutableState<ClosedFloatingPointRange<Float>>,
    private val made: MutableState<Uri?>
) : () -> Unit {
    override fun invoke() {
        // Busy is set before the coroutine launches, so CutterCutLabel switches to "Cutting…"
        // right away.
        CutterState.setBusy(busy, true)
        scope.launch {
            // The toast check below reads this stored Uri, so it must be written first.
            CutterState.setMadeUri(made, withContext(Dispatchers.IO) {
                cutClip(
                    ctx,
                    cur,
                    dur,
                    range
                )
            })
            // This only runs if cutClip returns normally.
            CutterState.setBusy(busy, false)
            // A null Uri selects the unsupported-format message.
            toolToast(
                ctx,
                if (CutterState.madeUri(made) != null) "Saved to Ringtones"
                else "This format can't be trimmed (MP3 / AAC / M4A work)"
            )
        }
    }
}

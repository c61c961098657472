package com.norletia.pro.music

import android.content.Context
import androidx.compose.runtime.MutableState

/** Toggle ReplayGain and re-apply the loudness offset to whatever is
 *  currently playing. */
class ReplayGainToggle(
    private val ctx: Context,
    private val cur: Track?,
    private val rgState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
        rgState.value = v
        ReplayGain.setEnabled(ctx, v)
        // This runs after the flag is stored. With no current track, the uri passed is null.
        ReplayGain.apply(ctx, cur?.uri)
    }
}

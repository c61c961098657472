package com.norletia.pro.music

import android.content.Context

/**
 * Sets the tempo knob, copying the Knobs captured at construction, so the other fields keep their
 * values from that moment.
 */
private class WebMusicKnobTempo(private val ctx: Context, private val k: MusicDj.Knobs) : (Int) -> Unit {
    override fun invoke(it: Int) { MusicEngine.setKnobs(ctx, k.copy(tempo = it)) }
}

package com.norletia.pro.music

/**
 * Sets reverbLevel from a slider value, truncating it toward zero, so 3.7f becomes 3.
 */
internal class WebFxReverbExtras(private val v: Float) : (WebAudioFx.Extras) -> WebAudioFx.Extras {
    override fun invoke(e: WebAudioFx.Extras): WebAudioFx.Extras =
        e.copy(reverbLevel = v.toInt())
}

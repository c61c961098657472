package com.norletia.pro.music

/**
 * Sets subHarmonic from a slider value, truncating it toward zero, so 2.9f becomes 2.
 */
internal class WebFxBassExtras(private val v: Float) : (WebAudioFx.Extras) -> WebAudioFx.Extras {
    override fun invoke(e: WebAudioFx.Extras): WebAudioFx.Extras =
        e.copy(subHarmonic = v.toInt())
}

/*
 * Copies the WebAudio extras with a new headphone device and boost value, keeping every other
 * field.
 */
package com.norletia.pro.music

internal class ExtrasUpdater(private val device: String, private val band: Int) :
    (WebAudioFx.Extras) -> WebAudioFx.Extras {
    override fun invoke(it: WebAudioFx.Extras) = it.copy(headphone = device, boostDb = band)
}

package com.norletia.pro.music

/**
 * Wraps each slider value in WebFxReverbExtras and passes it to WebAudioFx.update.
 */
private val WebFxReverbSlider: (Float) -> Unit = { v -> WebAudioFx.update(WebFxReverbExtras(v)) }

package com.norletia.pro.music

/**
 * Wraps each slider value in WebFxBassExtras and passes it to WebAudioFx.update.
 */
private val WebFxBassSlider: (Float) -> Unit = { v -> WebAudioFx.update(WebFxBassExtras(v)) }

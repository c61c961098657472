package com.norletia.pro.music

/**
 * Hands the night toggle to WebAudioFx.update so the current Extras get it flipped.
 */
private val WebFxNightUpdate: () -> Unit = { WebAudioFx.update(WebFxNightToggle) }

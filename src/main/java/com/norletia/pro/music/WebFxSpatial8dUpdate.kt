package com.norletia.pro.music

/**
 * Hands the spatial8d toggle to WebAudioFx.update so the current Extras get it flipped.
 */
private val WebFxSpatial8dUpdate: () -> Unit = { WebAudioFx.update(WebFxSpatial8dToggle) }

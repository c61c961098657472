package com.norletia.pro.music

/**
 * Hands the crossfade toggle to WebAudioFx.update, applying it to the current Extras.
 */
private val WebFxCrossfadeUpdate: () -> Unit = { WebAudioFx.update(WebFxCrossfadeToggle) }

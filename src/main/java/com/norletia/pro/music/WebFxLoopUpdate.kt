package com.norletia.pro.music

/**
 * Hands the A-B loop cycle to WebAudioFx.update, advancing it one step.
 */
private val WebFxLoopUpdate: () -> Unit = { WebAudioFx.update(WebFxLoopToggle) }

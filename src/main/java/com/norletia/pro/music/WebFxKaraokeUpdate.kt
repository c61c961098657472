package com.norletia.pro.music

/**
 * Hands the karaoke toggle to WebAudioFx.update so the current Extras get it flipped.
 */
private val WebFxKaraokeUpdate: () -> Unit = { WebAudioFx.update(WebFxKaraokeToggle) }

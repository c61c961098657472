package com.norletia.pro.music

/**
 * Hands the autoEq toggle to WebAudioFx.update so the current Extras get that flag flipped.
 */
private val WebFxAutoEqUpdate: () -> Unit = { WebAudioFx.update(WebFxAutoEqToggle) }

package com.norletia.pro.music

/**
 * Takes a Boolean and discards it, so calling it has no effect.
 */
internal val WebMusicProChipListener: (Boolean) -> Unit = { _ -> }

package com.norletia.pro.music

/**
 * Ignores the chip state; changing it triggers nothing here.
 */
private val WebMusicProChipListener: (Boolean) -> Unit = { _ -> }

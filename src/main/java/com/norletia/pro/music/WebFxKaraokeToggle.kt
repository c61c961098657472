package com.norletia.pro.music

/**
 * Returns a copy of the given Extras with only the karaoke flag flipped.
 */
internal val WebFxKaraokeToggle: (WebAudioFx.Extras) -> WebAudioFx.Extras =
    { e -> e.copy(karaoke = !e.karaoke) }

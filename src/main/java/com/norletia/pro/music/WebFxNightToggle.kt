package com.norletia.pro.music

/**
 * Returns a copy of the given Extras with only the night flag flipped.
 */
internal val WebFxNightToggle: (WebAudioFx.Extras) -> WebAudioFx.Extras =
    { e -> e.copy(night = !e.night) }

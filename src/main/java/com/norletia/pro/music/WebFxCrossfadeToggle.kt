package com.norletia.pro.music

/**
 * Switches crossfade off when it is above zero, otherwise sets four seconds, so 4 becomes 0 and 0
 * becomes 4.
 */
internal val WebFxCrossfadeToggle: (WebAudioFx.Extras) -> WebAudioFx.Extras =
    { e -> e.copy(crossfadeSec = if (e.crossfadeSec > 0) 0 else 4) }

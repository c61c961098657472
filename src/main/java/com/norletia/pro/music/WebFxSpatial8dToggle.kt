package com.norletia.pro.music

/**
 * Returns a copy of the given Extras with only the spatial8d flag flipped.
 */
internal val WebFxSpatial8dToggle: (WebAudioFx.Extras) -> WebAudioFx.Extras =
    { e -> e.copy(spatial8d = !e.spatial8d) }

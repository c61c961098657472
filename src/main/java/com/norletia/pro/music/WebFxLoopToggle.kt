package com.norletia.pro.music

// Cycles the A-B loop: set A, then set B, then clear both.
internal val WebFxLoopToggle: (WebAudioFx.Extras) -> WebAudioFx.Extras = { e ->
    if (e.loopB > 0) e.copy(loopA = -1.0, loopB = -1.0)
    else if (e.loopA < 0) e.copy(loopA = (MusicEngine.link?.positionMs() ?: 0L) / 1000.0)
    else e.copy(loopB = (MusicEngine.link?.positionMs() ?: 0L) / 1000.0)
}

/*
 * Returns a copy of the given Extras with only the autoEq flag flipped.
 */
package com.norletia.pro.music

internal val WebFxAutoEqToggle: (WebAudioFx.Extras) -> WebAudioFx.Extras =
    { e -> e.copy(autoEq = !e.autoEq) }

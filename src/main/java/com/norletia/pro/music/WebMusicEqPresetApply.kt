package com.norletia.pro.music

import android.content.Context

/**
 * The name check is case-sensitive, so "flat" would still switch the EQ on.
 */
private class WebMusicEqPresetApply(private val ctx: Context, private val p: MusicPro.EqPreset) : () -> Unit {
    override fun invoke() {
        // Every preset except "Flat" switches the EQ on.
        MusicEngine.setEq10(ctx, p.name != "Flat", p.gainsDb, p.name)
    }
}

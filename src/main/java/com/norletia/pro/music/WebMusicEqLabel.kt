/*
 * Composable content that shows an EQ preset's name as text at 11 sp, for use wherever a
 * composable lambda is expected.
 */
package com.norletia.pro.music

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

private class WebMusicEqLabel(private val p: MusicPro.EqPreset) : @Composable () -> Unit {
    @Composable override fun invoke() {
        Text(p.name, fontSize = 11.sp)
    }
}

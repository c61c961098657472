package com.norletia.pro.home

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import com.norletia.pro.ui.theme.ActiveTrendingTheme

/**
 * The decorative photo layer on the Home canvas. The photo only changes when the active
 * palette id changes (the index advances to the next of [HomePhotos.ALL]); it is not changed by
 * recomposition. [Crossfade] gives the change a gentle fade; a subtle vertical scrim keeps text
 * legible without hiding the scene.
 */
@Composable
fun HomePhotoBg(modifier: Modifier = Modifier) {
    val palette = ActiveTrendingTheme.palette
    // Starts on the process-wide random pick; indexOf gives -1 for an id not in the pool, which is
    // clamped to the first photo.
    val index = remember { mutableIntStateOf(HomePhotos.ALL.indexOf(HomePhotos.pick).coerceAtLeast(0)) }
    // Last palette id seen; a plain holder, so updating it does not trigger recomposition.
    val lastTheme = remember { arrayOf(palette.id) }
    // The holder starts at the current id, so the effect's first run on entering composition
    // changes nothing. Only a later palette id advances the photo, one step per change.
    LaunchedEffect(palette.id) {
        if (palette.id != lastTheme[0]) {
            lastTheme[0] = palette.id
            index.intValue = HomePhotos.next(index.intValue)
        }
    }
    Box(modifier, contentAlignment = Alignment.TopStart) {
        Crossfade(
            targetState = index.intValue,
            animationSpec = tween(1800),
            label = "homePhoto",
        ) { }
        // Scrim: a faint white wash at the top fading through transparent to a faint darken at
        // the bottom.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    colors = listOf(
                        Color.White.copy(alpha = 0.10f),
                        Color.Transparent,
                        Color.Black.copy(alpha = 0.06f),
                    ),
                ),
            ),
        )
    }
}

package com.norletia.pro.ui.theme

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import com.norletia.pro.nextgen.NextGen

/**
 * In-app logo: ring wedges drawn over a fixed core, recoloured against the page behind it.
 *
 * [tint] overrides the page tint; [matchLiveHome] ignores the page so the logo keeps the live
 * Home colour. Tint changes animate over 500 ms. [rotate] spins the rings slowly while
 * animations are enabled, and [soft] draws a dimmed version of the mark.
 * [contentDescription] is announced on the first ring only, so the logo reads as one.
 */
@Composable
fun NorletiaLogo(
    contentDescription: String,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    tint: Color? = null,
    matchLiveHome: Boolean = false,
    rotate: Boolean = true,
    soft: Boolean = false,
) {
    // The tint the page behind the logo calls for, or null to render the source artwork as is.
    val homeLiveColor = AdaptiveLogo.homeLiveColor
    val targetTint = AdaptiveLogo.targetTint(
        explicit = tint,
        onPage = AdaptiveLogo.onPage && !matchLiveHome,
        live = homeLiveColor,
        themePrimary = ActiveTrendingTheme.palette.primary,
        page = AdaptiveLogo.pageColor,
    )
    // Ease the tint on/off instead of snapping.
    val easedTint by animateColorAsState(
        targetTint ?: Color.Transparent,
        animationSpec = tween(500),
        label = "logoTint",
    )
    // Without an override, the live Home colour is used as is; everything else is eased.
    val displayTint: Color? = when {
        targetTint == null -> null
        // Returning the live colour directly keeps the logo in step with live Home changes instead
        // of trailing each one by 500 ms.
        tint == null && homeLiveColor != null && targetTint == homeLiveColor -> homeLiveColor
        else -> easedTint
    }

    val context = LocalContext.current
    val masks = LogoCache.bitmaps(context.resources)
    val ringMasks = masks.rings
    val coreMask = masks.core

    // A nearly transparent tint counts as no tint.
    val hasTint = displayTint != null && displayTint.alpha > 0.01f
    val filter = when {
        soft && hasTint -> LogoCache.filter(displayTint!!, true)
        hasTint -> LogoCache.filter(displayTint!!, false)
        else -> null
    }
    // When a brand click handler is set, tapping the logo invokes it, without a ripple.
    val clickModifier = if (BrandClick.go != null) {
        val source = remember { MutableInteractionSource() }
        // BrandClick.go is read again on tap, so a handler cleared after composition makes the tap
        // do nothing.
        modifier.clickable(
            interactionSource = source,
            indication = null,
            onClick = { BrandClick.go?.invoke() },
        )
    } else {
        modifier
    }

    // Rings turn on a linear 630 s clock; the core stays put.
    // Frozen when animations are off or under test (no infinite loop).
    val spin = rotate && NextGen.animations && !AdaptiveLogo.underTest
    val ms = if (spin) {
        key("wheelClock") {
            // ms is the elapsed time in the current cycle, from 0 to 630000 ms, and wraps to 0
            // afterwards; halfway through a cycle it reads 315000.
            rememberInfiniteTransition("wheel").animateFloat(
                0f,
                630000f,
                infiniteRepeatable(tween(630000, easing = LinearEasing)),
                label = "wheelMs",
            )
        }
    } else {
        null
    }

    // Every child uses matchParentSize, so the images take no part in sizing and the logo's size
    // comes from modifier constraints alone.
    Box(modifier = clickModifier, contentAlignment = Alignment.Center) {
        ringMasks.forEachIndexed { index, ring ->
            val wedgeMod = if (ms != null) {
                // Reading ms.value inside the graphicsLayer block updates only the layer each
                // frame; the Image itself does not recompose.
                Modifier.matchParentSize().graphicsLayer {
                    rotationZ = AdaptiveLogo.ringAngle(index, ms.value)
                }
            } else {
                Modifier.matchParentSize()
            }
            Image(
                bitmap = ring,
                contentDescription = if (index == 0) contentDescription else null,
                modifier = wedgeMod,
                contentScale = contentScale,
                // Untinted soft rings are dimmed.
                alpha = if (soft && !hasTint) 0.8f else 1f,
                colorFilter = filter,
            )
        }
        // Drawn last, so it sits over the rings, unrotated and never colour-filtered.
        Image(
            bitmap = coreMask,
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = contentScale,
            alpha = if (soft) 0.85f else 1f,
        )
    }
}

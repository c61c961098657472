package com.norletia.pro.ui.theme

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.googlefonts.Font
import androidx.compose.ui.text.googlefonts.GoogleFont
import com.norletia.pro.R
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Branded fonts per theme.
 *
 * Each theme pairs with a Google Font + weight + tracking + motion for its brand
 * text. Fonts are loaded via the Google Fonts provider; if the font can't be
 * resolved the default font family is used instead.
 */
object Branding {

    /** How a theme's brand text moves. */
    enum class Motion { SHIMMER, BREATHE, STILL }

    /**
     * Data class, so two themes with identical field values compare equal.
     */
    data class Style(
        val font: String,
        val weight: FontWeight,
        val italic: Boolean,
        val spacing: Float,
        val motion: Motion,
        /** Short tagline for the theme. */
        val tagline: String,
    )

    /**
     * Fonts come from the Google Play services font provider; the certificate array lets Android
     * check the provider's signature before using it.
     */
    private val provider = GoogleFont.Provider(
        providerAuthority = "com.google.android.gms.fonts",
        providerPackage   = "com.google.android.gms",
        certificates      = R.array.com_google_android_gms_fonts_certs,
    )

    /**
     * Ids must match exactly, case included. Any other id, including an empty one, gets the last
     * branch with an empty tagline. Playfair Display is shared by two themes that differ in weight
     * and italic.
     */
    fun styleFor(themeId: String): Style = when (themeId) {
        "bloom_garden"    -> Style("Playfair Display",       FontWeight.Bold,       true,  1.0f, Motion.BREATHE,  "Bloom")
        "stadium_roar"    -> Style("Russo One",              FontWeight.Normal,     false, 2.0f, Motion.BREATHE,  "Arena")
        "soft_gold"       -> Style("Cinzel Decorative",      FontWeight.Bold,       false, 1.5f, Motion.SHIMMER,  "Gold")
        "midnight_neon"   -> Style("Orbitron",               FontWeight.Bold,       false, 3.0f, Motion.BREATHE,  "Neon")
        "starfield"       -> Style("Exo 2",                  FontWeight.ExtraBold,  false, 3.0f, Motion.SHIMMER,  "Stellar")
        "ember_metal"     -> Style("Bebas Neue",             FontWeight.Normal,     false, 4.0f, Motion.SHIMMER,  "Ember")
        "pearl_cyan"      -> Style("Poiret One",             FontWeight.Normal,     false, 3.0f, Motion.BREATHE,  "Pearl")
        "violet_chrome"   -> Style("Audiowide",              FontWeight.Normal,     false, 2.0f, Motion.SHIMMER,  "Chrome")
        "forest_canopy"   -> Style("Cinzel",                 FontWeight.Bold,       false, 2.0f, Motion.BREATHE,  "Canopy")
        "monsoon_mist"    -> Style("Comfortaa",              FontWeight.Bold,       false, 1.5f, Motion.BREATHE,  "Monsoon")
        "red_carpet"      -> Style("Playfair Display",       FontWeight.Black,      false, 1.0f, Motion.SHIMMER,  "Premiere")
        "ocean_gloss"     -> Style("Righteous",              FontWeight.Normal,     false, 2.0f, Motion.SHIMMER,  "Ocean")
        "aurora_mist"     -> Style("Quicksand",              FontWeight.Bold,       false, 2.0f, Motion.SHIMMER,  "Aurora")
        "iridescent_glass"-> Style("Montserrat Alternates",  FontWeight.Bold,       false, 1.5f, Motion.SHIMMER,  "Glass")
        else              -> Style("Montserrat Alternates",  FontWeight.Bold,       false, 1.5f, Motion.SHIMMER,  "")
    }

    /** Resolve to a [FontFamily]; any failure falls back to the default family. */
    fun family(s: Style): FontFamily = try {
        // The catch covers only errors thrown while building the family here, and catches
        // Throwable, so Errors are swallowed too.
        FontFamily(
            Font(
                googleFont = GoogleFont(s.font),
                fontProvider = provider,
                weight = s.weight,
                style = if (s.italic) FontStyle.Italic else FontStyle.Normal,
            )
        )
    } catch (_: Throwable) {
        // Brand text still renders, just without the themed font.
        FontFamily.Default
    }
}

const val BRAND_WORD = "NxT"
const val BRAND_SUB = "PrO"
const val APP_NAME   = "$BRAND_WORD $BRAND_SUB"

/**
 * The NxT PrO wordmark rendered from the nxtpro_wordmark drawable.
 * On small renders (< 16) it falls back to a gradient text mark so it stays legible.
 */
@Composable
fun ChromeWordmark(
    heightDp: Int,                 // logo height in sp/dp
    modifier: Modifier = Modifier,
    contentDescription: String? = APP_NAME,
) {
    // Below 16 the artwork is replaced by text, and heightDp becomes a font size in sp, so this
    // mark follows the user's font scale while the image follows dp.
    if (heightDp < 16) {
        // tiny surfaces: text gradient fallback
        val grad = Brush.verticalGradient(listOf(Color(0xFFFFFFFF), Color(0xFFE8EDF2), Color(0xFF9AA3AD), Color(0xFFF4F7FA), Color(0xFFB8C0C8)))
        // The text has no space, unlike APP_NAME, and screen readers read it directly because
        // contentDescription is not used here.
        Text(text = "$BRAND_WORD$BRAND_SUB",
            style = TextStyle(brush = grad, fontSize = heightDp.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.5).sp,
                shadow = Shadow(color = Color(0x66C8D4E0), blurRadius = 8f)),
            maxLines = 1,
            modifier = modifier)
    } else {
        // Only the height is fixed; with ContentScale.Fit and wrapContentWidth the width follows
        // the artwork's aspect ratio.
        Image(
            painter = painterResource(R.drawable.nxtpro_wordmark),
            contentDescription = contentDescription,
            contentScale = ContentScale.Fit,
            modifier = modifier.height(heightDp.dp).wrapContentWidth(),
        )
    }
}

/** Tapping the wordmark invokes BrandClick.go. Shows the logo artwork at fontSize height;
 *  palette / useBrandFont / animate do not drive the glyphs. */
@Composable
fun NorleTiaWordmark(palette: TrendingPalette, fontSize: Int = 38, useBrandFont: Boolean = true, animate: Boolean = true, modifier: Modifier = Modifier.fillMaxWidth()) {
    // Logo fills the band, centered. The band is clickable without an indication.
    val interaction = remember { MutableInteractionSource() }
    // indication = null gives no ripple, and a null BrandClick.go makes the tap a no-op. A
    // caller's modifier replaces the fillMaxWidth default.
    Box(
        modifier = modifier.then(Modifier.clickable(interactionSource = interaction, indication = null) { BrandClick.go?.invoke() }),
        contentAlignment = Alignment.Center,
    ) { ChromeWordmark(heightDp = fontSize) }
}

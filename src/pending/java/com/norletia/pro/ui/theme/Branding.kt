package com.norletia.pro.ui.theme

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.googlefonts.Font
import androidx.compose.ui.text.googlefonts.GoogleFont

import com.norletia.pro.R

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

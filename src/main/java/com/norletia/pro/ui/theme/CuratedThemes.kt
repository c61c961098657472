/*
 * Defines a fixed catalogue of color themes and two readability helpers. Each CuratedThemes entry
 * passes eight hand-chosen colors plus metadata to curated. curated derives the remaining palette
 * slots by blending and alpha changes, and picks a near-white or near-navy text ink from the dark
 * flag. CuratedThemes.all exposes the 36 entries, 18 light then 18 dark. ensureReadable can then
 * nudge a palette's two text colors until they meet a contrast floor against the same five
 * backgrounds that minContrastOnTheme measures, so the latter can check the former's output.
 */
package com.norletia.pro.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

/**
 * Hand-picked [TrendingPalette] themes, light ones first and dark ones after.
 */
object CuratedThemes {
    /**
     * Arguments follow curated's order: id, display name, category, dark flag and motif label,
     * then the gradient stops top, mid and bottom, then primary, secondary, deep, bright and glow.
     * A light entry passes false, which selects the dark navy text ink and the whitened background
     * variants.
     */
    val MintJulep: TrendingPalette = curated(
        "mint_julep", "Mint Julep", "nature", false, "Fresh mint glass",
        Color(0xFFF1FFF8), Color(0xFFDDF7EC), Color(0xFFC8F0E0),
        Color(0xFF00A676), Color(0xFF7FE3C0), Color(0xFF00664A), Color(0xFF3EF2B5), Color(0xFFE8FFF6),
    )
    val SeafoamSand: TrendingPalette = curated(
        "seafoam_sand", "Seafoam Sand", "nature", false, "Beach glass",
        Color(0xFFF3FBF8), Color(0xFFF8F1E4), Color(0xFFE3F4EF),
        Color(0xFF26A69A), Color(0xFFE6C79C), Color(0xFF00695C), Color(0xFF4DB6AC), Color(0xFFFFFDF6),
    )
    val ArcticFrost: TrendingPalette = curated(
        "arctic_frost", "Arctic Frost", "nature", false, "Frosted ice",
        Color(0xFFF4FBFF), Color(0xFFE3F3FC), Color(0xFFD2EAF7),
        Color(0xFF0288D1), Color(0xFF81D4FA), Color(0xFF01579B), Color(0xFF4FC3F7), Color(0xFFFFFFFF),
    )
    val LemonZest: TrendingPalette = curated(
        "lemon_zest", "Lemon Zest", "wildlife", false, "Citrus sparkle",
        Color(0xFFFFFDE8), Color(0xFFFFF7C2), Color(0xFFFFEFA0),
        Color(0xFFF9A825), Color(0xFFFFF176), Color(0xFF8A6100), Color(0xFFFFEB3B), Color(0xFFFFFFF0),
    )
    val SageLinen: TrendingPalette = curated(
        "sage_linen", "Sage Linen", "nature", false, "Linen & sage",
        Color(0xFFF7F9F2), Color(0xFFECF1E2), Color(0xFFDFE7D0),
        Color(0xFF6B8E23), Color(0xFFA5C27A), Color(0xFF3E5A12), Color(0xFF9CCC65), Color(0xFFFAFFF2),
    )
    val RoseGold: TrendingPalette = curated(
        "rose_gold", "Rose Gold", "celebrity", false, "Rose-gold metal",
        Color(0xFFFFF6F3), Color(0xFFF8E3DC), Color(0xFFEFCFC4),
        Color(0xFFB76E79), Color(0xFFE8B4A6), Color(0xFF7A3A44), Color(0xFFD99A8F), Color(0xFFFFF1EC),
    )
    val SkyKite: TrendingPalette = curated(
        "sky_kite", "Sky Kite", "sports", false, "Open sky",
        Color(0xFFF2F9FF), Color(0xFFDCEEFF), Color(0xFFC6E2FF),
        Color(0xFF1E88E5), Color(0xFF90CAF9), Color(0xFF0D47A1), Color(0xFF42A5F5), Color(0xFFF5FBFF),
    )
    val DesertDune: TrendingPalette = curated(
        "desert_dune", "Desert Dune", "culture", false, "Golden dunes",
        Color(0xFFFFF8EE), Color(0xFFF8E8D0), Color(0xFFEFD7B3),
        Color(0xFFC77C2E), Color(0xFFE9B872), Color(0xFF8A4F12), Color(0xFFF2A65A), Color(0xFFFFF6E6),
    )
    val CottonCandy: TrendingPalette = curated(
        "cotton_candy", "Cotton Candy", "people", false, "Candy floss",
        Color(0xFFF9F4FF), Color(0xFFFDE8F6), Color(0xFFE6F0FF),
        Color(0xFFEC407A), Color(0xFF82B1FF), Color(0xFF6A1B9A), Color(0xFFFF80AB), Color(0xFFFFFFFF),
    )
    val GlacierTeal: TrendingPalette = curated(
        "glacier_teal", "Glacier Teal", "nature", false, "Glacier lake",
        Color(0xFFF0FDFC), Color(0xFFD5F5F2), Color(0xFFBDECE7),
        Color(0xFF00897B), Color(0xFF80CBC4), Color(0xFF004D40), Color(0xFF1DE9B6), Color(0xFFEFFFFD),
    )
    val SaffronFestival: TrendingPalette = curated(
        "saffron_festival", "Saffron Festival", "culture", false, "Festival lights",
        Color(0xFFFFF8E1), Color(0xFFFFECC7), Color(0xFFFFDDB0),
        Color(0xFFEF6C00), Color(0xFFFFB74D), Color(0xFFB23C00), Color(0xFFFF9800), Color(0xFFFFFBEA),
    )
    val SilverChrome: TrendingPalette = curated(
        "silver_chrome", "Silver Chrome", "people", false, "Polished chrome",
        Color(0xFFF7F8FA), Color(0xFFECEFF3), Color(0xFFDDE2E8),
        Color(0xFF546E7A), Color(0xFFB0BEC5), Color(0xFF263238), Color(0xFF90A4AE), Color(0xFFFFFFFF),
    )
    val CobaltPorcelain: TrendingPalette = curated(
        "cobalt_porcelain", "Cobalt Porcelain", "culture", false, "Blue porcelain",
        Color(0xFFF4F7FF), Color(0xFFE1E9FB), Color(0xFFCFDAF5),
        Color(0xFF2F55D4), Color(0xFF9DB4F5), Color(0xFF1A2F8A), Color(0xFF5C7CFA), Color(0xFFFFFFFF),
    )
    val BerrySmoothie: TrendingPalette = curated(
        "berry_smoothie", "Berry Smoothie", "people", false, "Berry swirl",
        Color(0xFFFBF2FA), Color(0xFFF3DDF0), Color(0xFFEAC8E6),
        Color(0xFF9C27B0), Color(0xFFCE93D8), Color(0xFF5E1470), Color(0xFFE040FB), Color(0xFFFFF2FF),
    )
    val TerracottaClay: TrendingPalette = curated(
        "terracotta_clay", "Terracotta Clay", "culture", false, "Sunbaked clay",
        Color(0xFFFBF1EC), Color(0xFFF3DDD2), Color(0xFFEAC7B7),
        Color(0xFFB5532F), Color(0xFFE09A7C), Color(0xFF7A2E14), Color(0xFFE07A50), Color(0xFFFFF3EC),
    )
    val LimeSpritz: TrendingPalette = curated(
        "lime_spritz", "Lime Spritz", "sports", false, "Lime soda",
        Color(0xFFF8FFE8), Color(0xFFEBFAC4), Color(0xFFDCF29E),
        Color(0xFF5F8A00), Color(0xFFC6EF6B), Color(0xFF3D5C00), Color(0xFFAEEA00), Color(0xFFFBFFE6),
    )
    val IvoryMarble: TrendingPalette = curated(
        "ivory_marble", "Ivory Marble", "celebrity", false, "Ivory marble",
        Color(0xFFFFFEFA), Color(0xFFF5F2EA), Color(0xFFEAE5D9),
        Color(0xFF8D6E63), Color(0xFFD7CCC8), Color(0xFF4E342E), Color(0xFFA1887F), Color(0xFFFFFFFF),
    )
    val TulipField: TrendingPalette = curated(
        "tulip_field", "Tulip Field", "nature", false, "Tulip rows",
        Color(0xFFFFF1F1), Color(0xFFFFE9D6), Color(0xFFFDF6C9),
        Color(0xFFE53935), Color(0xFFFFB300), Color(0xFF9E1B1B), Color(0xFFFF7043), Color(0xFFFFFDF0),
    )
    /**
     * First dark entry. Passing true makes curated use the near-white ink, keep top and mid
     * unblended, and apply the heavier primary alpha of 0.40 instead of 0.25.
     */
    val ObsidianGold: TrendingPalette = curated(
        "obsidian_gold", "Obsidian Gold", "celebrity", true, "Black & gold",
        Color(0xFF0E0E10), Color(0xFF1A1814), Color(0xFF2A2418),
        Color(0xFFFFC94A), Color(0xFFFFE29A), Color(0xFF5C4300), Color(0xFFFFD54F), Color(0xFFFFE9A8),
    )
    val EmeraldNight: TrendingPalette = curated(
        "emerald_night", "Emerald Night", "nature", true, "Emerald glow",
        Color(0xFF04201A), Color(0xFF0A3328), Color(0xFF124536),
        Color(0xFF00E676), Color(0xFF69F0AE), Color(0xFF003D22), Color(0xFF00E5A0), Color(0xFFB9F6CA),
    )
    /**
     * Here deep and top are the same color, so the slot curated derives by blending deep 40%
     * toward black comes out darker than the top stop.
     */
    val RoyalSapphire: TrendingPalette = curated(
        "royal_sapphire", "Royal Sapphire", "culture", true, "Sapphire crown",
        Color(0xFF0A1440), Color(0xFF122063), Color(0xFF1B2E86),
        Color(0xFF448AFF), Color(0xFF82B1FF), Color(0xFF0A1440), Color(0xFF2979FF), Color(0xFFBBDEFB),
    )
    val RubyVelvet: TrendingPalette = curated(
        "ruby_velvet", "Ruby Velvet", "celebrity", true, "Ruby velvet",
        Color(0xFF2A0610), Color(0xFF420A1B), Color(0xFF5C1028),
        Color(0xFFFF4D6D), Color(0xFFFF8FA3), Color(0xFF3D0814), Color(0xFFFF1744), Color(0xFFFFCDD2),
    )
    val AmethystDusk: TrendingPalette = curated(
        "amethyst_dusk", "Amethyst Dusk", "culture", true, "Amethyst dusk",
        Color(0xFF1E0B33), Color(0xFF2E1350), Color(0xFF401C6B),
        Color(0xFFC77DFF), Color(0xFFE0AAFF), Color(0xFF2A0E4A), Color(0xFFD500F9), Color(0xFFF3E5F5),
    )
    val GraphiteSteel: TrendingPalette = curated(
        "graphite_steel", "Graphite Steel", "sports", true, "Brushed graphite",
        Color(0xFF121417), Color(0xFF1D2126), Color(0xFF2A3038),
        Color(0xFF90A4AE), Color(0xFFCFD8DC), Color(0xFF1B2228), Color(0xFFB0BEC5), Color(0xFFECEFF1),
    )
    val CyberMagenta: TrendingPalette = curated(
        "cyber_magenta", "Cyber Magenta", "culture", true, "Cyber city",
        Color(0xFF14001F), Color(0xFF2A0038), Color(0xFF400052),
        Color(0xFFFF2BD6), Color(0xFF00F0FF), Color(0xFF3A0030), Color(0xFFFF4FE0), Color(0xFFFFC2F5),
    )
    val AuroraBorealis: TrendingPalette = curated(
        "aurora_borealis", "Aurora Borealis", "nature", true, "Northern lights",
        Color(0xFF0B1026), Color(0xFF1A1F4A), Color(0xFF0E3B3A),
        Color(0xFF3DFFB0), Color(0xFF8A7DFF), Color(0xFF0A2E26), Color(0xFF00FFA3), Color(0xFFC8FFE9),
    )
    val CocoaTruffle: TrendingPalette = curated(
        "cocoa_truffle", "Cocoa Truffle", "people", true, "Dark chocolate",
        Color(0xFF1E130E), Color(0xFF2E1E16), Color(0xFF402A1F),
        Color(0xFFD7A86E), Color(0xFFF0CDA8), Color(0xFF3A2416), Color(0xFFE8B887), Color(0xFFFFE7CF),
    )
    val TokyoNight: TrendingPalette = curated(
        "tokyo_night", "Tokyo Night", "culture", true, "Tokyo neon",
        Color(0xFF1A1B2E), Color(0xFF24283B), Color(0xFF2F3550),
        Color(0xFF7AA2F7), Color(0xFFBB9AF7), Color(0xFF1A1F3C), Color(0xFF7DCFFF), Color(0xFFC0CAF5),
    )
    val DraculaNoir: TrendingPalette = curated(
        "dracula_noir", "Dracula Noir", "celebrity", true, "Velvet night",
        Color(0xFF1E1F29), Color(0xFF282A36), Color(0xFF383A4D),
        Color(0xFFBD93F9), Color(0xFFFF79C6), Color(0xFF2A1F4A), Color(0xFF8BE9FD), Color(0xFFF8F8F2),
    )
    val NordicNight: TrendingPalette = curated(
        "nordic_night", "Nordic Night", "nature", true, "Nordic fjord",
        Color(0xFF2B303B), Color(0xFF353C4A), Color(0xFF434C5E),
        Color(0xFF88C0D0), Color(0xFF81A1C1), Color(0xFF243040), Color(0xFF8FBCBB), Color(0xFFECEFF4),
    )
    val SolarFlare: TrendingPalette = curated(
        "solar_flare", "Solar Flare", "sports", true, "Solar flare",
        Color(0xFF1A0B00), Color(0xFF331400), Color(0xFF4D1F00),
        Color(0xFFFFB300), Color(0xFFFF6D00), Color(0xFF3D1800), Color(0xFFFFD740), Color(0xFFFFE57F),
    )
    val GalaxyRose: TrendingPalette = curated(
        "galaxy_rose", "Galaxy Rose", "people", true, "Rose nebula",
        Color(0xFF1A0B1F), Color(0xFF2D1238), Color(0xFF4A1A4F),
        Color(0xFFFF6FB5), Color(0xFFB388FF), Color(0xFF3A0C34), Color(0xFFFF8AD8), Color(0xFFFFD6EC),
    )
    val CrimsonNoir: TrendingPalette = curated(
        "crimson_noir", "Crimson Noir", "sports", true, "Crimson noir",
        Color(0xFF0D0D0D), Color(0xFF1A0D0F), Color(0xFF2B0F14),
        Color(0xFFFF3B30), Color(0xFFFF8A80), Color(0xFF3A0A0C), Color(0xFFFF5252), Color(0xFFFFCDD2),
    )
    val PeacockTeal: TrendingPalette = curated(
        "peacock_teal", "Peacock", "wildlife", true, "Peacock feather",
        Color(0xFF031A26), Color(0xFF063040), Color(0xFF0A4650),
        Color(0xFF00C2C7), Color(0xFFE0B84C), Color(0xFF022A33), Color(0xFF26E0E6), Color(0xFFB2F5F7),
    )
    val SunsetBoulevard: TrendingPalette = curated(
        "sunset_boulevard", "Sunset Boulevard", "people", true, "Sunset drive",
        Color(0xFF2A0E3D), Color(0xFF5B1A4A), Color(0xFF8A2E3B),
        Color(0xFFFF9E57), Color(0xFFFF5E8A), Color(0xFF3A0F2A), Color(0xFFFFB86B), Color(0xFFFFE2C2),
    )
    val OliveNight: TrendingPalette = curated(
        "olive_night", "Olive Night", "wildlife", true, "Olive grove",
        Color(0xFF151A0C), Color(0xFF232B14), Color(0xFF333D1C),
        Color(0xFFC0CA33), Color(0xFFE6EE9C), Color(0xFF262E0E), Color(0xFFD4E157), Color(0xFFF9FBE7),
    )

    /**
     * Lists all 36 palettes declared above, each once, with the 18 light ones first and the 18
     * dark ones after. Object properties initialize in declaration order, so this list must stay
     * below every palette it names; a palette declared after it would be read here before it is
     * set.
     */
    val all: List<TrendingPalette> = listOf(
        // Light.
        MintJulep, SeafoamSand, ArcticFrost, LemonZest,
        SageLinen, RoseGold, SkyKite, DesertDune,
        CottonCandy, GlacierTeal, SaffronFestival, SilverChrome,
        CobaltPorcelain, BerrySmoothie, TerracottaClay, LimeSpritz,
        IvoryMarble, TulipField,
        // Dark.
        ObsidianGold, EmeraldNight, RoyalSapphire, RubyVelvet,
        AmethystDusk, GraphiteSteel, CyberMagenta, AuroraBorealis,
        CocoaTruffle, TokyoNight, DraculaNoir, NordicNight,
        SolarFlare, GalaxyRose, CrimsonNoir, PeacockTeal,
        SunsetBoulevard, OliveNight,
    )
}

/** Builds one curated palette from its gradient stops and accent colors. */
fun curated(
    id: String, name: String, category: String, dark: Boolean, motif: String,
    top: Color, mid: Color, bottom: Color,
    primary: Color, secondary: Color, deep: Color, bright: Color, glow: Color,
): TrendingPalette {
    // Text ink depends only on the dark flag, not on the palette's own colors; ensureReadable can
    // later push it further if it lacks contrast.
    val ink = if (dark) Color(0xFFF4F7FF) else Color(0xFF0A1F3D)
    // Arguments are positional up to motif, so they must match TrendingPalette's parameter order:
    // the supplied colors go in as id, primary, secondary, deep, bright, top, mid and bottom,
    // followed by the derived slots. lerp fractions count from the first color, so lerp(primary,
    // deep, 0.6f) lies 60% of the way to deep and lerp(deep, Color.Black, 0.4f) keeps 60% of deep.
    // In light themes both background-variant slots come from the top stop, at 50% and 75% toward
    // white; dark themes reuse top and mid unchanged. The muted ink sits 35% of the way from ink
    // to mid.
    return TrendingPalette(
        id, primary, secondary, deep, bright, top, mid, bottom,
        lerp(bright, Color.White, if (dark) 0.15f else 0.20f),
        primary,
        lerp(primary, deep, 0.6f),
        lerp(deep, Color.Black, 0.4f),
        glow,
        bright.copy(alpha = if (dark) 0.6f else 0.7f),
        primary.copy(alpha = if (dark) 0.40f else 0.25f),
        if (dark) bright else deep,
        if (dark) top else lerp(top, Color.White, 0.50f),
        if (dark) mid else lerp(top, Color.White, 0.75f),
        // Text inks: primary, then muted (ink blended toward the mid stop).
        ink,
        lerp(ink, mid, 0.35f),
        dark, motif, name = name, category = category,
    )
}

/**
 * Safety net applied to the final text colors so they reach [min] contrast
 * against every background the theme can show. It steps the ink toward white
 * (dark themes) or black (light themes) until the contrast passes, at most 30
 * steps.
 */
fun ensureReadable(p: TrendingPalette, min: Double = 4.5): TrendingPalette {
    // These are the same five backgrounds that minContrastOnTheme uses, so calling it on the
    // returned palette reports the ratio this function worked toward.
    val bgs = listOf(p.gradientTop, p.gradientMid, p.gradientBottom, p.navy, p.navyLight)
    // Dark themes carry light text, so raising contrast means moving toward white; light themes
    // move toward black.
    val push = if (p.isDark) Color.White else Color.Black
    // Local helper closes over bgs, push and min, so both text colors are corrected by the same
    // rule.
    fun fix(c: Color): Color {
        // The color is forced opaque before measuring, so even an ink that already passes comes
        // back with alpha 1.
        var out = c.copy(alpha = 1f)
        // Each pass moves 10% of the remaining distance toward push, so after n steps 0.9^n of the
        // gap is left. After 30 steps about 4% remains (0.9^30 ≈ 0.042).
        repeat(30) {
            // Only the weakest background matters: the ink must pass against all five, so a single
            // low ratio keeps the loop going.
            val worst = bgs.minOf { contrastRatio(out, it) }
            // This return leaves fix as soon as the floor is met, so the ink is blended with the
            // fewest steps that pass.
            if (worst >= min) return out
            out = lerp(out, push, 0.1f)
        }
        // Reached only if no check passed in 30 steps. The color after the last blend is returned
        // without a final check, so it may still fall below min.
        return out
    }
    // Only the two text colors are replaced; every other slot, including the backgrounds measured
    // above, keeps its value in the copy.
    return p.copy(textPrimary = fix(p.textPrimary), textMuted = fix(p.textMuted))
}

/**
 * Exact worst-case WCAG ratio of [fg] against the theme's backgrounds
 * (the three gradient stops plus navy and navyLight) -- no adjustment, no
 * rounding, no mutation.
 */
fun minContrastOnTheme(p: TrendingPalette, fg: Color): Double =
    listOf(p.gradientTop, p.gradientMid, p.gradientBottom, p.navy, p.navyLight)
        .minOf { contrastRatio(fg, it) }

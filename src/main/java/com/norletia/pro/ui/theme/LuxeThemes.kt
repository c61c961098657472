/*
 * Defines seventy fixed light colour palettes. Each one is built by passing an id, a display name,
 * an era tag, a premium flag, a photo label and eight Compose colours through one forwarding
 * helper to the package-level curated builder. The palettes are plain vals on a singleton object
 * and are initialised once, top to bottom. The object then gathers them into a display-ordered
 * list and keeps a map from twenty legacy dark theme ids to the ids of the palettes that replace
 * them. Nothing here changes after initialisation. Every palette has premium set to false, and
 * each photoId is its name followed by " glass".
 */
package com.norletia.pro.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Luxe Themes — a curated set of light, pastel "glass" palettes.
 */
object LuxeThemes {
    /**
     * Forwards all thirteen arguments unchanged, in the same order, to the top-level curated
     * function of this package. The call is fully qualified because, inside the object, an
     * unqualified curated(...) would resolve to this member first and call itself without end. The
     * return type is inferred from the top-level function. The list all, typed
     * List<TrendingPalette>, holds these results, so whatever curated returns must be assignable
     * to TrendingPalette. Keeping the wrapper private means only this object uses this short form.
     */
    private fun curated(
        id: String, name: String, era: String, premium: Boolean, photoId: String, background: Color, surface: Color,
        onBackground: Color, onSurface: Color, accent: Color, success: Color, pop: Color, edge: Color,
    ) = com.norletia.pro.ui.theme.curated(id, name, era, premium, photoId, background, surface, onBackground, onSurface, accent, success, pop, edge)

    /**
     * This is the first entry of all, so it heads the display order. Its id "champagne_silk" is
     * also the target of the legacy id "obsidian_gold" in legacyDark. That map stores ids as
     * strings, not references, so renaming this id without updating the map leaves that entry
     * naming no palette here. Colours use Compose's ARGB Long form, and the leading FF makes each
     * colour fully opaque.
     */
    val champagneSilk = curated(
        id = "champagne_silk",
        name = "Champagne Silk",
        era = "culture",
        premium = false,
        photoId = "Champagne Silk glass",
        background = Color(0xFFFBF8F4),
        surface = Color(0xFFF7F3ED),
        onBackground = Color(0xFFEFE8DD),
        onSurface = Color(0xFFB08D57),
        accent = Color(0xFFEBDFC9),
        success = Color(0xFF655132),
        pop = Color(0xFFCAA770),
        edge = Color(0xFFFEFDFB),
    )

    /**
     * Era "people". The id follows the rule every palette here keeps: the name lower-cased, with
     * spaces turned into underscores, so "Pearl Blush" becomes "pearl_blush". It is second in all
     * because all lists palettes in declaration order.
     */
    val pearlBlush = curated(
        id = "pearl_blush",
        name = "Pearl Blush",
        era = "people",
        premium = false,
        photoId = "Pearl Blush glass",
        background = Color(0xFFFCF8F9),
        surface = Color(0xFFFAF2F3),
        onBackground = Color(0xFFF4E4E5),
        onSurface = Color(0xFFC9767F),
        accent = Color(0xFFF3DDE1),
        success = Color(0xFF7B484D),
        pop = Color(0xFFDE949C),
        edge = Color(0xFFFEFDFD),
    )

    /**
     * Replaces the legacy id "royal_sapphire" in legacyDark. The map holds the exact string
     * "sapphire_mist", so the id and that entry must change together. Its era "nature" is the most
     * common tag in this object, carried by twenty-eight palettes.
     */
    val sapphireMist = curated(
        id = "sapphire_mist",
        name = "Sapphire Mist",
        era = "nature",
        premium = false,
        photoId = "Sapphire Mist glass",
        background = Color(0xFFF5F8FD),
        surface = Color(0xFFEBF0F8),
        onBackground = Color(0xFFD5DFEE),
        onSurface = Color(0xFF2F5DA8),
        accent = Color(0xFFD1DEF4),
        success = Color(0xFF2C579E),
        pop = Color(0xFF3472D6),
        edge = Color(0xFFFCFDFE),
    )

    /**
     * Replaces the legacy id "emerald_night". Like every palette here it passes premium = false,
     * so no entry in this object is marked premium.
     */
    val jadePorcelain = curated(
        id = "jade_porcelain",
        name = "Jade Porcelain",
        era = "nature",
        premium = false,
        photoId = "Jade Porcelain glass",
        background = Color(0xFFF6FBF9),
        surface = Color(0xFFECF5F2),
        onBackground = Color(0xFFD5E8E2),
        onSurface = Color(0xFF2E8B6E),
        accent = Color(0xFFD6ECE4),
        success = Color(0xFF20604C),
        pop = Color(0xFF2FBD91),
        edge = Color(0xFFFCFEFD),
    )

    /**
     * Era "culture", one of seventeen palettes with that tag. Nothing in legacyDark points to
     * "lavender_satin", so within this object its id can be renamed without touching that map.
     */
    val lavenderSatin = curated(
        id = "lavender_satin",
        name = "Lavender Satin",
        era = "culture",
        premium = false,
        photoId = "Lavender Satin glass",
        background = Color(0xFFF9F7FC),
        surface = Color(0xFFF3F0F9),
        onBackground = Color(0xFFE5E0F1),
        onSurface = Color(0xFF7D63B8),
        accent = Color(0xFFE2DAF2),
        success = Color(0xFF624D90),
        pop = Color(0xFF977DD1),
        edge = Color(0xFFFDFCFE),
    )

    /**
     * Shares only its first word with coralPearl, further down. The two have distinct ids,
     * "coral_reef" and "coral_pearl", and both appear in all. Era is "nature".
     */
    val coralReef = curated(
        id = "coral_reef",
        name = "Coral Reef",
        era = "nature",
        premium = false,
        photoId = "Coral Reef glass",
        background = Color(0xFFFEF9F7),
        surface = Color(0xFFFCF1EE),
        onBackground = Color(0xFFF9E0DC),
        onSurface = Color(0xFFE0624F),
        accent = Color(0xFFFBE0DA),
        success = Color(0xFF914033),
        pop = Color(0xFFEF8373),
        edge = Color(0xFFFFFDFC),
    )

    /**
     * Replaces the legacy id "graphite_steel" in legacyDark. Era is "culture". It is seventh in
     * all.
     */
    val platinumFrost = curated(
        id = "platinum_frost",
        name = "Platinum Frost",
        era = "culture",
        premium = false,
        photoId = "Platinum Frost glass",
        background = Color(0xFFF9FAFB),
        surface = Color(0xFFF0F2F4),
        onBackground = Color(0xFFDFE1E5),
        onSurface = Color(0xFF5D6B7E),
        accent = Color(0xFFE1E6ED),
        success = Color(0xFF4D5969),
        pop = Color(0xFF6982A5),
        edge = Color(0xFFFDFDFE),
    )

    /**
     * Replaces the legacy id "galaxy_rose". Its id "rose_quartz" has to stay in step with that map
     * entry, since the map matches on the string.
     */
    val roseQuartz = curated(
        id = "rose_quartz",
        name = "Rose Quartz",
        era = "people",
        premium = false,
        photoId = "Rose Quartz glass",
        background = Color(0xFFFDF7FA),
        surface = Color(0xFFF8F0F4),
        onBackground = Color(0xFFF0DEE6),
        onSurface = Color(0xFFB35C83),
        accent = Color(0xFFF4DBE6),
        success = Color(0xFF834460),
        pop = Color(0xFFCD759C),
        edge = Color(0xFFFEFCFD),
    )

    /**
     * The two-word name "Aqua Marina" yields the id "aqua_marina" and the photoId "Aqua Marina
     * glass". The photoId keeps the space and the original capitals, while the id lower-cases the
     * name and adds an underscore.
     */
    val aquaMarina = curated(
        id = "aqua_marina",
        name = "Aqua Marina",
        era = "nature",
        premium = false,
        photoId = "Aqua Marina glass",
        background = Color(0xFFF6FBFC),
        surface = Color(0xFFEAF5F7),
        onBackground = Color(0xFFD2E9ED),
        onSurface = Color(0xFF1F8FA6),
        accent = Color(0xFFD4EEF3),
        success = Color(0xFF145D6C),
        pop = Color(0xFF1BBCDD),
        edge = Color(0xFFFCFEFE),
    )

    /**
     * Several names end in "Silk": Champagne, Saffron, Plum, Fuchsia, Azure and Mocha. Each id
     * still differs because it carries the first word, as "saffron_silk" does here. Era is
     * "culture".
     */
    val saffronSilk = curated(
        id = "saffron_silk",
        name = "Saffron Silk",
        era = "culture",
        premium = false,
        photoId = "Saffron Silk glass",
        background = Color(0xFFFDFAF3),
        surface = Color(0xFFFAF3E8),
        onBackground = Color(0xFFF3E5D0),
        onSurface = Color(0xFFC47F14),
        accent = Color(0xFFF7E7C9),
        success = Color(0xFF774D0C),
        pop = Color(0xFFF59D16),
        edge = Color(0xFFFEFDFB),
    )

    /**
     * Era "nature". It is declared, and therefore listed in all, between saffronSilk and
     * mossVelvet.
     */
    val orchidBloom = curated(
        id = "orchid_bloom",
        name = "Orchid Bloom",
        era = "nature",
        premium = false,
        photoId = "Orchid Bloom glass",
        background = Color(0xFFFCF7FC),
        surface = Color(0xFFF7EEF7),
        onBackground = Color(0xFFECDCEE),
        onSurface = Color(0xFFA04FA8),
        accent = Color(0xFFF0DAF1),
        success = Color(0xFF7D3E83),
        pop = Color(0xFFBD64C6),
        edge = Color(0xFFFEFCFE),
    )

    /**
     * Shares the word "Velvet" with irisVelvet. The ids "moss_velvet" and "iris_velvet" differ,
     * and only the latter is a legacyDark target.
     */
    val mossVelvet = curated(
        id = "moss_velvet",
        name = "Moss Velvet",
        era = "nature",
        premium = false,
        photoId = "Moss Velvet glass",
        background = Color(0xFFF9FBF6),
        surface = Color(0xFFF1F4ED),
        onBackground = Color(0xFFDFE5D8),
        onSurface = Color(0xFF5F7F3A),
        accent = Color(0xFFE3EBD6),
        success = Color(0xFF465D2B),
        pop = Color(0xFF7AAE3E),
        edge = Color(0xFFFDFEFC),
    )

    /**
     * Its background value 0xFFF7FAFD is the same as cobaltIce's. Nothing in this object requires
     * colours to differ between palettes; the ids are what tell entries apart.
     */
    val ceruleanSky = curated(
        id = "cerulean_sky",
        name = "Cerulean Sky",
        era = "nature",
        premium = false,
        photoId = "Cerulean Sky glass",
        background = Color(0xFFF7FAFD),
        surface = Color(0xFFECF3FA),
        onBackground = Color(0xFFD4E5F4),
        onSurface = Color(0xFF2A7FC9),
        accent = Color(0xFFD8E9F7),
        success = Color(0xFF1D588B),
        pop = Color(0xFF4299E4),
        edge = Color(0xFFFCFDFE),
    )

    /**
     * Replaces the legacy id "sunset_boulevard". Era is "people", one of eleven palettes with that
     * tag.
     */
    val peachBellini = curated(
        id = "peach_bellini",
        name = "Peach Bellini",
        era = "people",
        premium = false,
        photoId = "Peach Bellini glass",
        background = Color(0xFFFEFAF7),
        surface = Color(0xFFFCF3EF),
        onBackground = Color(0xFFF9E4DC),
        onSurface = Color(0xFFD5744C),
        accent = Color(0xFFFCE6DA),
        success = Color(0xFF80462E),
        pop = Color(0xFFEF9874),
        edge = Color(0xFFFFFDFC),
    )

    /**
     * Era "culture". No legacy id maps to "lilac_haze".
     */
    val lilacHaze = curated(
        id = "lilac_haze",
        name = "Lilac Haze",
        era = "culture",
        premium = false,
        photoId = "Lilac Haze glass",
        background = Color(0xFFFAF9FD),
        surface = Color(0xFFF4F2FA),
        onBackground = Color(0xFFE8E2F3),
        onSurface = Color(0xFF8A6FC2),
        accent = Color(0xFFE8E1F6),
        success = Color(0xFF5F4D86),
        pop = Color(0xFFA48BD9),
        edge = Color(0xFFFDFDFE),
    )

    /**
     * Replaces the legacy id "peacock_teal". Its id "teal_lagoon" must not be confused with
     * "lagoon_mint", which is the separate target of "aurora_borealis".
     */
    val tealLagoon = curated(
        id = "teal_lagoon",
        name = "Teal Lagoon",
        era = "nature",
        premium = false,
        photoId = "Teal Lagoon glass",
        background = Color(0xFFF5FBFB),
        surface = Color(0xFFE9F5F4),
        onBackground = Color(0xFFD0E7E5),
        onSurface = Color(0xFF13867F),
        accent = Color(0xFFD1EEEB),
        success = Color(0xFF0E625D),
        pop = Color(0xFF0FBDB2),
        edge = Color(0xFFFCFEFE),
    )

    /**
     * Passes the same value, 0xFF8E3B6B, as both onSurface and success. For this palette those two
     * roles therefore show the identical colour.
     */
    val mulberryCream = curated(
        id = "mulberry_cream",
        name = "Mulberry Cream",
        era = "culture",
        premium = false,
        photoId = "Mulberry Cream glass",
        background = Color(0xFFFCF7FA),
        surface = Color(0xFFF5EDF2),
        onBackground = Color(0xFFE8D8E1),
        onSurface = Color(0xFF8E3B6B),
        accent = Color(0xFFF0DBE6),
        success = Color(0xFF8E3B6B),
        pop = Color(0xFFBF3D88),
        edge = Color(0xFFFEFCFD),
    )

    /**
     * The first of the five palettes tagged "sports". The others are marigold, cranberryFrost,
     * ultramarine and citrine.
     */
    val goldenHour = curated(
        id = "golden_hour",
        name = "Golden Hour",
        era = "sports",
        premium = false,
        photoId = "Golden Hour glass",
        background = Color(0xFFFEFAF4),
        surface = Color(0xFFFAF4E9),
        onBackground = Color(0xFFF3E8D2),
        onSurface = Color(0xFFBB841C),
        accent = Color(0xFFF9EACB),
        success = Color(0xFF715011),
        pop = Color(0xFFECA92A),
        edge = Color(0xFFFFFEFB),
    )

    /**
     * Era "nature". Its photoId is "Glacier Blue glass", following the same name-plus-suffix
     * pattern as every other entry.
     */
    val glacierBlue = curated(
        id = "glacier_blue",
        name = "Glacier Blue",
        era = "nature",
        premium = false,
        photoId = "Glacier Blue glass",
        background = Color(0xFFF7FBFD),
        surface = Color(0xFFEDF4F9),
        onBackground = Color(0xFFD8E6F0),
        onSurface = Color(0xFF3C83B5),
        accent = Color(0xFFDBEBF6),
        success = Color(0xFF295A7D),
        pop = Color(0xFF509DD4),
        edge = Color(0xFFFCFEFE),
    )

    /**
     * Era "people". No legacyDark entry points to "blush_linen".
     */
    val blushLinen = curated(
        id = "blush_linen",
        name = "Blush Linen",
        era = "people",
        premium = false,
        photoId = "Blush Linen glass",
        background = Color(0xFFFDF9F9),
        surface = Color(0xFFFAF2F2),
        onBackground = Color(0xFFF2E2E3),
        onSurface = Color(0xFFBF6F73),
        accent = Color(0xFFF6E2E2),
        success = Color(0xFF7C484B),
        pop = Color(0xFFD78A8E),
        edge = Color(0xFFFEFDFD),
    )

    /**
     * Replaces the legacy id "olive_night". Era is "nature".
     */
    val oliveGrove = curated(
        id = "olive_grove",
        name = "Olive Grove",
        era = "nature",
        premium = false,
        photoId = "Olive Grove glass",
        background = Color(0xFFFAFBF6),
        surface = Color(0xFFF2F4EC),
        onBackground = Color(0xFFE2E5D6),
        onSurface = Color(0xFF6E7C32),
        accent = Color(0xFFEAEDD4),
        success = Color(0xFF515B25),
        pop = Color(0xFF95AC35),
        edge = Color(0xFFFEFEFC),
    )

    /**
     * Replaces the legacy id "tokyo_night". It is one of four palettes whose success equals its
     * onSurface, here both 0xFF3F4FA8.
     */
    val indigoPearl = curated(
        id = "indigo_pearl",
        name = "Indigo Pearl",
        era = "culture",
        premium = false,
        photoId = "Indigo Pearl glass",
        background = Color(0xFFF8F8FD),
        surface = Color(0xFFEEEFF8),
        onBackground = Color(0xFFD9DCEE),
        onSurface = Color(0xFF3F4FA8),
        accent = Color(0xFFDCE0F4),
        success = Color(0xFF3F4FA8),
        pop = Color(0xFF4E61CC),
        edge = Color(0xFFFDFDFE),
    )

    /**
     * The first of the four palettes tagged "wildlife". The others are amberHoney, persimmon and
     * sunflower.
     */
    val apricotGlow = curated(
        id = "apricot_glow",
        name = "Apricot Glow",
        era = "wildlife",
        premium = false,
        photoId = "Apricot Glow glass",
        background = Color(0xFFFEFAF6),
        surface = Color(0xFFFCF4EB),
        onBackground = Color(0xFFF7E6D5),
        onSurface = Color(0xFFCE7B29),
        accent = Color(0xFFFCE9D4),
        success = Color(0xFF7C4A19),
        pop = Color(0xFFEB9B4C),
        edge = Color(0xFFFFFDFC),
    )

    /**
     * One of five names containing "Pearl": pearlBlush, indigoPearl, mintPearl, steelPearl and
     * coralPearl. Each still has its own id.
     */
    val mintPearl = curated(
        id = "mint_pearl",
        name = "Mint Pearl",
        era = "nature",
        premium = false,
        photoId = "Mint Pearl glass",
        background = Color(0xFFF7FCFA),
        surface = Color(0xFFECF7F3),
        onBackground = Color(0xFFD5EBE4),
        onSurface = Color(0xFF2C9C77),
        accent = Color(0xFFD9F2E7),
        success = Color(0xFF1B5F49),
        pop = Color(0xFF2BD09A),
        edge = Color(0xFFFCFEFD),
    )

    /**
     * Also passes one value, 0xFF7B3F8C, for both onSurface and success.
     */
    val plumSilk = curated(
        id = "plum_silk",
        name = "Plum Silk",
        era = "culture",
        premium = false,
        photoId = "Plum Silk glass",
        background = Color(0xFFFAF7FC),
        surface = Color(0xFFF3EDF5),
        onBackground = Color(0xFFE5D9E8),
        onSurface = Color(0xFF7B3F8C),
        accent = Color(0xFFEADAEF),
        success = Color(0xFF7B3F8C),
        pop = Color(0xFFA142BC),
        edge = Color(0xFFFEFCFE),
    )

    /**
     * Shares its background value with ceruleanSky. The differing surface, accent and pop values,
     * along with the id "cobalt_ice", distinguish it.
     */
    val cobaltIce = curated(
        id = "cobalt_ice",
        name = "Cobalt Ice",
        era = "nature",
        premium = false,
        photoId = "Cobalt Ice glass",
        background = Color(0xFFF7FAFD),
        surface = Color(0xFFEBF1F9),
        onBackground = Color(0xFFD3E0F1),
        onSurface = Color(0xFF2563B8),
        accent = Color(0xFFDAE6F7),
        success = Color(0xFF2157A3),
        pop = Color(0xFF2D7AE3),
        edge = Color(0xFFFCFDFE),
    )

    /**
     * Era "culture". It is declared between cobaltIce and seaGlass, which is also its place in
     * all.
     */
    val terracottaRose = curated(
        id = "terracotta_rose",
        name = "Terracotta Rose",
        era = "culture",
        premium = false,
        photoId = "Terracotta Rose glass",
        background = Color(0xFFFDF9F7),
        surface = Color(0xFFF9F0ED),
        onBackground = Color(0xFFF1DDD9),
        onSurface = Color(0xFFB9573F),
        accent = Color(0xFFF5E0D9),
        success = Color(0xFF88402E),
        pop = Color(0xFFD47057),
        edge = Color(0xFFFEFDFC),
    )

    /**
     * Because photoId is the name plus " glass", a name already ending in "Glass" yields "Sea
     * Glass glass". The same happens for fernGlass.
     */
    val seaGlass = curated(
        id = "sea_glass",
        name = "Sea Glass",
        era = "nature",
        premium = false,
        photoId = "Sea Glass glass",
        background = Color(0xFFF7FCFB),
        surface = Color(0xFFEDF6F5),
        onBackground = Color(0xFFD8EBE9),
        onSurface = Color(0xFF3E9C8F),
        accent = Color(0xFFDAF1ED),
        success = Color(0xFF265F57),
        pop = Color(0xFF46C7B5),
        edge = Color(0xFFFCFEFE),
    )

    /**
     * Era "culture". No legacy id maps to "heather_mauve".
     */
    val heatherMauve = curated(
        id = "heather_mauve",
        name = "Heather Mauve",
        era = "culture",
        premium = false,
        photoId = "Heather Mauve glass",
        background = Color(0xFFFBF9FB),
        surface = Color(0xFFF5F1F4),
        onBackground = Color(0xFFE8E1E7),
        onSurface = Color(0xFF8C6A86),
        accent = Color(0xFFECE2EB),
        success = Color(0xFF674E62),
        pop = Color(0xFFAE7BA5),
        edge = Color(0xFFFEFDFE),
    )

    /**
     * The second "wildlife" palette, after apricotGlow.
     */
    val amberHoney = curated(
        id = "amber_honey",
        name = "Amber Honey",
        era = "wildlife",
        premium = false,
        photoId = "Amber Honey glass",
        background = Color(0xFFFDFAF4),
        surface = Color(0xFFF9F3E9),
        onBackground = Color(0xFFF1E4CF),
        onSurface = Color(0xFFB97810),
        accent = Color(0xFFF7E9CD),
        success = Color(0xFF784E0A),
        pop = Color(0xFFF59907),
        edge = Color(0xFFFEFDFB),
    )

    /**
     * A single-word name, so the id "bluebell" needs no underscore and is simply the name
     * lower-cased.
     */
    val bluebell = curated(
        id = "bluebell",
        name = "Bluebell",
        era = "nature",
        premium = false,
        photoId = "Bluebell glass",
        background = Color(0xFFF8FAFE),
        surface = Color(0xFFEFF2FB),
        onBackground = Color(0xFFDBE2F6),
        onSurface = Color(0xFF4A6FD1),
        accent = Color(0xFFE0E7F9),
        success = Color(0xFF365199),
        pop = Color(0xFF6A8BE4),
        edge = Color(0xFFFDFDFF),
    )

    /**
     * Replaces the legacy id "cyber_magenta". It is the first of the five palettes tagged
     * "celebrity".
     */
    val fuchsiaSilk = curated(
        id = "fuchsia_silk",
        name = "Fuchsia Silk",
        era = "celebrity",
        premium = false,
        photoId = "Fuchsia Silk glass",
        background = Color(0xFFFEF7FA),
        surface = Color(0xFFFAEDF3),
        onBackground = Color(0xFFF3D7E5),
        onSurface = Color(0xFFC2387F),
        accent = Color(0xFFF8DAE9),
        success = Color(0xFF972C63),
        pop = Color(0xFFDB5298),
        edge = Color(0xFFFFFCFD),
    )

    /**
     * Another single-word name. The id "cypress" is the name lower-cased, and the era is "nature".
     */
    val cypress = curated(
        id = "cypress",
        name = "Cypress",
        era = "nature",
        premium = false,
        photoId = "Cypress glass",
        background = Color(0xFFF7FBF9),
        surface = Color(0xFFECF3F0),
        onBackground = Color(0xFFD5E4DE),
        onSurface = Color(0xFF2F7A5B),
        accent = Color(0xFFD9ECE3),
        success = Color(0xFF255F47),
        pop = Color(0xFF32AA78),
        edge = Color(0xFFFCFEFD),
    )

    /**
     * Era "culture". It is declared after cypress and before periwinkle, and all keeps that order.
     */
    val cinnamonCream = curated(
        id = "cinnamon_cream",
        name = "Cinnamon Cream",
        era = "culture",
        premium = false,
        photoId = "Cinnamon Cream glass",
        background = Color(0xFFFCF9F7),
        surface = Color(0xFFF8F1ED),
        onBackground = Color(0xFFEEDFD8),
        onSurface = Color(0xFFA8603A),
        accent = Color(0xFFF3E4DA),
        success = Color(0xFF7B462B),
        pop = Color(0xFFCF7546),
        edge = Color(0xFFFEFDFC),
    )

    /**
     * Replaces the legacy id "midnight_neon". Its background 0xFFF9FAFD matches hydrangea's, while
     * the id "periwinkle" is unique.
     */
    val periwinkle = curated(
        id = "periwinkle",
        name = "Periwinkle",
        era = "culture",
        premium = false,
        photoId = "Periwinkle glass",
        background = Color(0xFFF9FAFD),
        surface = Color(0xFFF0F2FA),
        onBackground = Color(0xFFDFE3F4),
        onSurface = Color(0xFF5F72C9),
        accent = Color(0xFFE2E6F7),
        success = Color(0xFF465494),
        pop = Color(0xFF7D8EDE),
        edge = Color(0xFFFDFDFE),
    )

    /**
     * Era "nature". No legacyDark entry points to "turquoise_bay".
     */
    val turquoiseBay = curated(
        id = "turquoise_bay",
        name = "Turquoise Bay",
        era = "nature",
        premium = false,
        photoId = "Turquoise Bay glass",
        background = Color(0xFFF6FCFC),
        surface = Color(0xFFE9F5F7),
        onBackground = Color(0xFFCFE9EC),
        onSurface = Color(0xFF0E8FA0),
        accent = Color(0xFFD3F0F3),
        success = Color(0xFF095D68),
        pop = Color(0xFF07C2DA),
        edge = Color(0xFFFCFEFE),
    )

    /**
     * Replaces the legacy id "ruby_velvet". Era is "people".
     */
    val raspberrySorbet = curated(
        id = "raspberry_sorbet",
        name = "Raspberry Sorbet",
        era = "people",
        premium = false,
        photoId = "Raspberry Sorbet glass",
        background = Color(0xFFFEF7F9),
        surface = Color(0xFFFAEDF0),
        onBackground = Color(0xFFF3D8DF),
        onSurface = Color(0xFFC33E5E),
        accent = Color(0xFFF8DBE2),
        success = Color(0xFF983049),
        pop = Color(0xFFD95B79),
        edge = Color(0xFFFFFCFD),
    )

    /**
     * A single-word name giving the id "pistachio". Era is "nature".
     */
    val pistachio = curated(
        id = "pistachio",
        name = "Pistachio",
        era = "nature",
        premium = false,
        photoId = "Pistachio glass",
        background = Color(0xFFFAFCF7),
        surface = Color(0xFFF2F6ED),
        onBackground = Color(0xFFE2EBD8),
        onSurface = Color(0xFF6E9A3A),
        accent = Color(0xFFE7F2D9),
        success = Color(0xFF435E23),
        pop = Color(0xFF89C83F),
        edge = Color(0xFFFDFEFC),
    )

    /**
     * Replaces the legacy id "amethyst_dusk". It is tagged "celebrity".
     */
    val royalAmethyst = curated(
        id = "royal_amethyst",
        name = "Royal Amethyst",
        era = "celebrity",
        premium = false,
        photoId = "Royal Amethyst glass",
        background = Color(0xFFF9F8FD),
        surface = Color(0xFFF2EEF9),
        onBackground = Color(0xFFE1DAF0),
        onSurface = Color(0xFF6B48B5),
        accent = Color(0xFFE5DDF5),
        success = Color(0xFF6544AA),
        pop = Color(0xFF8461CF),
        edge = Color(0xFFFDFDFE),
    )

    /**
     * Era "nature". Despite the name, it is not a target of any legacy rose entry; "galaxy_rose"
     * maps to rose_quartz instead.
     */
    val desertRose = curated(
        id = "desert_rose",
        name = "Desert Rose",
        era = "nature",
        premium = false,
        photoId = "Desert Rose glass",
        background = Color(0xFFFDF9F8),
        surface = Color(0xFFF9F2F0),
        onBackground = Color(0xFFF1E2E0),
        onSurface = Color(0xFFB86E62),
        accent = Color(0xFFF5E3E0),
        success = Color(0xFF774740),
        pop = Color(0xFFD1887C),
        edge = Color(0xFFFEFDFD),
    )

    /**
     * Era "nature". Its id "arctic_teal" is distinct from "teal_lagoon", the palette that
     * legacyDark uses for "peacock_teal".
     */
    val arcticTeal = curated(
        id = "arctic_teal",
        name = "Arctic Teal",
        era = "nature",
        premium = false,
        photoId = "Arctic Teal glass",
        background = Color(0xFFF7FBFC),
        surface = Color(0xFFEBF4F6),
        onBackground = Color(0xFFD4E6EB),
        onSurface = Color(0xFF26839A),
        accent = Color(0xFFD7EEF3),
        success = Color(0xFF1C6071),
        pop = Color(0xFF24ADCF),
        edge = Color(0xFFFCFEFE),
    )

    /**
     * Era "culture". No legacy id points to "gilded_ivory".
     */
    val gildedIvory = curated(
        id = "gilded_ivory",
        name = "Gilded Ivory",
        era = "culture",
        premium = false,
        photoId = "Gilded Ivory glass",
        background = Color(0xFFFCFBF7),
        surface = Color(0xFFF8F5ED),
        onBackground = Color(0xFFEEE8D8),
        onSurface = Color(0xFFA88A3D),
        accent = Color(0xFFF3ECD9),
        success = Color(0xFF665425),
        pop = Color(0xFFCDA94B),
        edge = Color(0xFFFEFEFC),
    )

    /**
     * Its background equals periwinkle's 0xFFF9FAFD. The other seven colours and the id set it
     * apart.
     */
    val hydrangea = curated(
        id = "hydrangea",
        name = "Hydrangea",
        era = "nature",
        premium = false,
        photoId = "Hydrangea glass",
        background = Color(0xFFF9FAFD),
        surface = Color(0xFFF2F2FA),
        onBackground = Color(0xFFE2E2F3),
        onSurface = Color(0xFF6C6FC4),
        accent = Color(0xFFE5E6F7),
        success = Color(0xFF4F5190),
        pop = Color(0xFF898BDA),
        edge = Color(0xFFFDFDFE),
    )

    /**
     * Replaces the legacy id "solar_flare". It is the third "wildlife" palette.
     */
    val persimmon = curated(
        id = "persimmon",
        name = "Persimmon",
        era = "wildlife",
        premium = false,
        photoId = "Persimmon glass",
        background = Color(0xFFFEF9F7),
        surface = Color(0xFFFBF1ED),
        onBackground = Color(0xFFF6DFD8),
        onSurface = Color(0xFFD4613A),
        accent = Color(0xFFFBE2D9),
        success = Color(0xFF893F26),
        pop = Color(0xFFE77E5A),
        edge = Color(0xFFFFFDFC),
    )

    /**
     * Era "nature". It is declared between persimmon and vintageWine, matching its place in all.
     */
    val eucalyptus = curated(
        id = "eucalyptus",
        name = "Eucalyptus",
        era = "nature",
        premium = false,
        photoId = "Eucalyptus glass",
        background = Color(0xFFF8FCFA),
        surface = Color(0xFFEFF5F3),
        onBackground = Color(0xFFDBE8E4),
        onSurface = Color(0xFF4C8C7A),
        accent = Color(0xFFDDEFEA),
        success = Color(0xFF346154),
        pop = Color(0xFF55B69B),
        edge = Color(0xFFFDFEFE),
    )

    /**
     * Uses 0xFF8E3046 for both onSurface and success. It is the last of the four palettes where
     * those two arguments are equal.
     */
    val vintageWine = curated(
        id = "vintage_wine",
        name = "Vintage Wine",
        era = "celebrity",
        premium = false,
        photoId = "Vintage Wine glass",
        background = Color(0xFFFCF7F8),
        surface = Color(0xFFF5ECEE),
        onBackground = Color(0xFFE8D6DA),
        onSurface = Color(0xFF8E3046),
        accent = Color(0xFFF1DAE0),
        success = Color(0xFF8E3046),
        pop = Color(0xFFC03152),
        edge = Color(0xFFFEFCFD),
    )

    /**
     * The "Silk" suffix again. The id "azure_silk" keeps it distinct from the other Silk palettes,
     * and the era is "nature".
     */
    val azureSilk = curated(
        id = "azure_silk",
        name = "Azure Silk",
        era = "nature",
        premium = false,
        photoId = "Azure Silk glass",
        background = Color(0xFFF7FAFE),
        surface = Color(0xFFEBF3FA),
        onBackground = Color(0xFFD2E4F3),
        onSurface = Color(0xFF1D78C2),
        accent = Color(0xFFD7E9F8),
        success = Color(0xFF15588E),
        pop = Color(0xFF2693EC),
        edge = Color(0xFFFCFDFF),
    )

    /**
     * The second "sports" palette, after goldenHour.
     */
    val marigold = curated(
        id = "marigold",
        name = "Marigold",
        era = "sports",
        premium = false,
        photoId = "Marigold glass",
        background = Color(0xFFFEFBF4),
        surface = Color(0xFFFAF5E8),
        onBackground = Color(0xFFF4E8D0),
        onSurface = Color(0xFFBF8311),
        accent = Color(0xFFF9EBC9),
        success = Color(0xFF734F0A),
        pop = Color(0xFFF7AA17),
        edge = Color(0xFFFFFEFB),
    )

    /**
     * A single-word name giving the id "wisteria". Era is "nature".
     */
    val wisteria = curated(
        id = "wisteria",
        name = "Wisteria",
        era = "nature",
        premium = false,
        photoId = "Wisteria glass",
        background = Color(0xFFFAF9FD),
        surface = Color(0xFFF4F1F8),
        onBackground = Color(0xFFE6E0F0),
        onSurface = Color(0xFF8466B3),
        accent = Color(0xFFE9E2F4),
        success = Color(0xFF614B83),
        pop = Color(0xFF9D7FCD),
        edge = Color(0xFFFDFDFE),
    )

    /**
     * Era "nature". No legacy id maps to "spruce".
     */
    val spruce = curated(
        id = "spruce",
        name = "Spruce",
        era = "nature",
        premium = false,
        photoId = "Spruce glass",
        background = Color(0xFFF7FAFA),
        surface = Color(0xFFECF2F1),
        onBackground = Color(0xFFD5E2E0),
        onSurface = Color(0xFF2D6E63),
        accent = Color(0xFFD8EAE6),
        success = Color(0xFF286157),
        pop = Color(0xFF329C8A),
        edge = Color(0xFFFCFEFD),
    )

    /**
     * Era "people". The two-word name gives the id "tea_rose".
     */
    val teaRose = curated(
        id = "tea_rose",
        name = "Tea Rose",
        era = "people",
        premium = false,
        photoId = "Tea Rose glass",
        background = Color(0xFFFDF9FA),
        surface = Color(0xFFFAF1F3),
        onBackground = Color(0xFFF2E1E5),
        onSurface = Color(0xFFC0687C),
        accent = Color(0xFFF6E1E6),
        success = Color(0xFF7D4350),
        pop = Color(0xFFD78497),
        edge = Color(0xFFFEFDFD),
    )

    /**
     * Era "people". Its id "steel_pearl" is not the replacement for "graphite_steel"; that legacy
     * id maps to platinum_frost.
     */
    val steelPearl = curated(
        id = "steel_pearl",
        name = "Steel Pearl",
        era = "people",
        premium = false,
        photoId = "Steel Pearl glass",
        background = Color(0xFFF8FAFB),
        surface = Color(0xFFEFF2F4),
        onBackground = Color(0xFFDCE1E7),
        onSurface = Color(0xFF4F6A85),
        accent = Color(0xFFE0E6EE),
        success = Color(0xFF42586E),
        pop = Color(0xFF5884AF),
        edge = Color(0xFFFDFDFE),
    )

    /**
     * Era "people". No legacyDark entry points to "copper_glow".
     */
    val copperGlow = curated(
        id = "copper_glow",
        name = "Copper Glow",
        era = "people",
        premium = false,
        photoId = "Copper Glow glass",
        background = Color(0xFFFDF9F7),
        surface = Color(0xFFF9F1ED),
        onBackground = Color(0xFFF0E1D8),
        onSurface = Color(0xFFB5683A),
        accent = Color(0xFFF6E5D9),
        success = Color(0xFF7D4828),
        pop = Color(0xFFD5804D),
        edge = Color(0xFFFEFDFC),
    )

    /**
     * Replaces the legacy id "aurora_borealis". Era is "nature".
     */
    val lagoonMint = curated(
        id = "lagoon_mint",
        name = "Lagoon Mint",
        era = "nature",
        premium = false,
        photoId = "Lagoon Mint glass",
        background = Color(0xFFF6FCFB),
        surface = Color(0xFFEAF6F4),
        onBackground = Color(0xFFD2EAE6),
        onSurface = Color(0xFF1E9584),
        accent = Color(0xFFD5F1ED),
        success = Color(0xFF136156),
        pop = Color(0xFF1BCBB2),
        edge = Color(0xFFFCFEFE),
    )

    /**
     * Replaces the legacy id "dracula_noir". Era is "culture".
     */
    val irisVelvet = curated(
        id = "iris_velvet",
        name = "Iris Velvet",
        era = "culture",
        premium = false,
        photoId = "Iris Velvet glass",
        background = Color(0xFFF9F8FD),
        surface = Color(0xFFF0EFF8),
        onBackground = Color(0xFFDEDBEF),
        onSurface = Color(0xFF5A4CB0),
        accent = Color(0xFFE1DEF5),
        success = Color(0xFF5547A5),
        pop = Color(0xFF7264CB),
        edge = Color(0xFFFDFDFE),
    )

    /**
     * The last of the four "wildlife" palettes.
     */
    val sunflower = curated(
        id = "sunflower",
        name = "Sunflower",
        era = "wildlife",
        premium = false,
        photoId = "Sunflower glass",
        background = Color(0xFFFEFCF4),
        surface = Color(0xFFFBF6E8),
        onBackground = Color(0xFFF4EACF),
        onSurface = Color(0xFFB5860D),
        accent = Color(0xFFFAF0CB),
        success = Color(0xFF6C5008),
        pop = Color(0xFFFBBA0F),
        edge = Color(0xFFFFFEFB),
    )

    /**
     * Replaces the legacy id "crimson_noir". It is the third "sports" palette.
     */
    val cranberryFrost = curated(
        id = "cranberry_frost",
        name = "Cranberry Frost",
        era = "sports",
        premium = false,
        photoId = "Cranberry Frost glass",
        background = Color(0xFFFDF7F9),
        surface = Color(0xFFF8EDEF),
        onBackground = Color(0xFFEFD7DC),
        onSurface = Color(0xFFB0354F),
        accent = Color(0xFFF6DAE0),
        success = Color(0xFF9C2F46),
        pop = Color(0xFFD54362),
        edge = Color(0xFFFEFCFD),
    )

    /**
     * Replaces the legacy id "nordic_night". Its id "nordic_blue" is the string that map entry
     * holds.
     */
    val nordicBlue = curated(
        id = "nordic_blue",
        name = "Nordic Blue",
        era = "people",
        premium = false,
        photoId = "Nordic Blue glass",
        background = Color(0xFFF8FAFC),
        surface = Color(0xFFEEF2F7),
        onBackground = Color(0xFFD8E2EC),
        onSurface = Color(0xFF3E6C9E),
        accent = Color(0xFFDDE7F2),
        success = Color(0xFF335A83),
        pop = Color(0xFF4785C8),
        edge = Color(0xFFFDFDFE),
    )

    /**
     * The second case where photoId repeats the word, giving "Fern Glass glass", because the
     * suffix is always appended to the name.
     */
    val fernGlass = curated(
        id = "fern_glass",
        name = "Fern Glass",
        era = "nature",
        premium = false,
        photoId = "Fern Glass glass",
        background = Color(0xFFF9FCF7),
        surface = Color(0xFFEFF5ED),
        onBackground = Color(0xFFDCE8D8),
        onSurface = Color(0xFF4F8A3E),
        accent = Color(0xFFE1F0DB),
        success = Color(0xFF365F2B),
        pop = Color(0xFF5CBA41),
        edge = Color(0xFFFDFEFC),
    )

    /**
     * A single-word name giving the id "magnolia". Era is "people".
     */
    val magnolia = curated(
        id = "magnolia",
        name = "Magnolia",
        era = "people",
        premium = false,
        photoId = "Magnolia glass",
        background = Color(0xFFFDFAFB),
        surface = Color(0xFFF8F3F6),
        onBackground = Color(0xFFEFE4EA),
        onSurface = Color(0xFFB07A96),
        accent = Color(0xFFF5E6EE),
        success = Color(0xFF6B4A5B),
        pop = Color(0xFFCB92B0),
        edge = Color(0xFFFEFDFE),
    )

    /**
     * Era "culture". No legacy id maps to "cyan_crystal".
     */
    val cyanCrystal = curated(
        id = "cyan_crystal",
        name = "Cyan Crystal",
        era = "culture",
        premium = false,
        photoId = "Cyan Crystal glass",
        background = Color(0xFFF6FBFD),
        surface = Color(0xFFE9F4F9),
        onBackground = Color(0xFFCFE7F0),
        onSurface = Color(0xFF0F87B5),
        accent = Color(0xFFD4ECF6),
        success = Color(0xFF0A5D7D),
        pop = Color(0xFF07B0F0),
        edge = Color(0xFFFCFEFE),
    )

    /**
     * Replaces the legacy id "cocoa_truffle". It is the last of the eleven "people" palettes.
     */
    val mochaSilk = curated(
        id = "mocha_silk",
        name = "Mocha Silk",
        era = "people",
        premium = false,
        photoId = "Mocha Silk glass",
        background = Color(0xFFFBF9F8),
        surface = Color(0xFFF5F1EE),
        onBackground = Color(0xFFE8E0DA),
        onSurface = Color(0xFF8A6248),
        accent = Color(0xFFEDE4DC),
        success = Color(0xFF73513C),
        pop = Color(0xFFB6784F),
        edge = Color(0xFFFEFDFD),
    )

    /**
     * The fourth "sports" palette. Its id "ultramarine" is the single-word name lower-cased.
     */
    val ultramarine = curated(
        id = "ultramarine",
        name = "Ultramarine",
        era = "sports",
        premium = false,
        photoId = "Ultramarine glass",
        background = Color(0xFFF8F9FE),
        surface = Color(0xFFEDF0FA),
        onBackground = Color(0xFFD6DCF3),
        onSurface = Color(0xFF3352C2),
        accent = Color(0xFFDCE2F8),
        success = Color(0xFF304DB6),
        pop = Color(0xFF4B6BDD),
        edge = Color(0xFFFDFDFF),
    )

    /**
     * Tagged "celebrity". Its id "coral_pearl" differs from coralReef's "coral_reef".
     */
    val coralPearl = curated(
        id = "coral_pearl",
        name = "Coral Pearl",
        era = "celebrity",
        premium = false,
        photoId = "Coral Pearl glass",
        background = Color(0xFFFEF9F8),
        surface = Color(0xFFFBF1F0),
        onBackground = Color(0xFFF6E0DF),
        onSurface = Color(0xFFD0665E),
        accent = Color(0xFFFAE2E0),
        success = Color(0xFF87423D),
        pop = Color(0xFFE3857E),
        edge = Color(0xFFFFFDFD),
    )

    /**
     * A single-word name giving the id "laurel". Era is "nature".
     */
    val laurel = curated(
        id = "laurel",
        name = "Laurel",
        era = "nature",
        premium = false,
        photoId = "Laurel glass",
        background = Color(0xFFF9FBF8),
        surface = Color(0xFFF0F4EF),
        onBackground = Color(0xFFDEE5DC),
        onSurface = Color(0xFF5C7E4E),
        accent = Color(0xFFE4ECDF),
        success = Color(0xFF445C39),
        pop = Color(0xFF6EAA55),
        edge = Color(0xFFFDFEFD),
    )

    /**
     * Era "culture". Its id "violet_frost" shares only the second word with "platinum_frost" and
     * "cranberry_frost".
     */
    val violetFrost = curated(
        id = "violet_frost",
        name = "Violet Frost",
        era = "culture",
        premium = false,
        photoId = "Violet Frost glass",
        background = Color(0xFFFAF8FD),
        surface = Color(0xFFF3EFFA),
        onBackground = Color(0xFFE4DCF2),
        onSurface = Color(0xFF7650C0),
        accent = Color(0xFFE7E0F6),
        success = Color(0xFF62429F),
        pop = Color(0xFF906CD7),
        edge = Color(0xFFFDFDFE),
    )

    /**
     * A single-word name giving the id "riviera". Era is "nature".
     */
    val riviera = curated(
        id = "riviera",
        name = "Riviera",
        era = "nature",
        premium = false,
        photoId = "Riviera glass",
        background = Color(0xFFF6FAFC),
        surface = Color(0xFFEAF4F8),
        onBackground = Color(0xFFD1E5EE),
        onSurface = Color(0xFF1B7FA8),
        accent = Color(0xFFD6EAF3),
        success = Color(0xFF145D7B),
        pop = Color(0xFF16A5E0),
        edge = Color(0xFFFCFEFE),
    )

    /**
     * The fifth and last "celebrity" palette.
     */
    val rosewood = curated(
        id = "rosewood",
        name = "Rosewood",
        era = "celebrity",
        premium = false,
        photoId = "Rosewood glass",
        background = Color(0xFFFCF8F9),
        surface = Color(0xFFF7EFF0),
        onBackground = Color(0xFFECDCDE),
        onSurface = Color(0xFF9E4E5C),
        accent = Color(0xFFF2DFE2),
        success = Color(0xFF83414C),
        pop = Color(0xFFC05F70),
        edge = Color(0xFFFEFDFD),
    )

    /**
     * The fifth and last "sports" palette.
     */
    val citrine = curated(
        id = "citrine",
        name = "Citrine",
        era = "sports",
        premium = false,
        photoId = "Citrine glass",
        background = Color(0xFFFDFCF4),
        surface = Color(0xFFF9F5E9),
        onBackground = Color(0xFFF0E9D0),
        onSurface = Color(0xFFAC8B13),
        accent = Color(0xFFF6EFCD),
        success = Color(0xFF68540B),
        pop = Color(0xFFF0BE0C),
        edge = Color(0xFFFEFEFB),
    )

    /**
     * Replaces the legacy id "starfield" and is the last palette declared, so it closes the list
     * all. Object properties are initialised top to bottom, so any new palette must be declared
     * above all and added to it. A palette declared below all would not yet be set when the list
     * is built. If its id is ever a legacyDark target, that string must match exactly.
     */
    val opalMist = curated(
        id = "opal_mist",
        name = "Opal Mist",
        era = "culture",
        premium = false,
        photoId = "Opal Mist glass",
        background = Color(0xFFF9FBFC),
        surface = Color(0xFFF0F5F7),
        onBackground = Color(0xFFDFE9EC),
        onSurface = Color(0xFF5E8FA0),
        accent = Color(0xFFE1EDF1),
        success = Color(0xFF3D5D68),
        pop = Color(0xFF74AABD),
        edge = Color(0xFFFDFEFE),
    )

    /** All luxe palettes, in display order. */
    val all: List<TrendingPalette> = listOf(
        champagneSilk,
        pearlBlush,
        sapphireMist,
        jadePorcelain,
        lavenderSatin,
        coralReef,
        platinumFrost,
        roseQuartz,
        aquaMarina,
        saffronSilk,
        orchidBloom,
        mossVelvet,
        ceruleanSky,
        peachBellini,
        lilacHaze,
        tealLagoon,
        mulberryCream,
        goldenHour,
        glacierBlue,
        blushLinen,
        oliveGrove,
        indigoPearl,
        apricotGlow,
        mintPearl,
        plumSilk,
        cobaltIce,
        terracottaRose,
        seaGlass,
        heatherMauve,
        amberHoney,
        bluebell,
        fuchsiaSilk,
        cypress,
        cinnamonCream,
        periwinkle,
        turquoiseBay,
        raspberrySorbet,
        pistachio,
        royalAmethyst,
        desertRose,
        arcticTeal,
        gildedIvory,
        hydrangea,
        persimmon,
        eucalyptus,
        vintageWine,
        azureSilk,
        marigold,
        wisteria,
        spruce,
        teaRose,
        steelPearl,
        copperGlow,
        lagoonMint,
        irisVelvet,
        sunflower,
        cranberryFrost,
        nordicBlue,
        fernGlass,
        magnolia,
        cyanCrystal,
        mochaSilk,
        ultramarine,
        coralPearl,
        laurel,
        violetFrost,
        riviera,
        rosewood,
        citrine,
        opalMist,
    )

    /**
     * Legacy dark theme id → id of the luxe palette that replaces it.
     */
    val legacyDark: Map<String, String> = mapOf(
        "obsidian_gold" to "champagne_silk",
        "emerald_night" to "jade_porcelain",
        "royal_sapphire" to "sapphire_mist",
        "ruby_velvet" to "raspberry_sorbet",
        "amethyst_dusk" to "royal_amethyst",
        "graphite_steel" to "platinum_frost",
        "cyber_magenta" to "fuchsia_silk",
        "aurora_borealis" to "lagoon_mint",
        "cocoa_truffle" to "mocha_silk",
        "tokyo_night" to "indigo_pearl",
        "dracula_noir" to "iris_velvet",
        "nordic_night" to "nordic_blue",
        "solar_flare" to "persimmon",
        "galaxy_rose" to "rose_quartz",
        "crimson_noir" to "cranberry_frost",
        "peacock_teal" to "teal_lagoon",
        "sunset_boulevard" to "peach_bellini",
        "olive_night" to "olive_grove",
        "midnight_neon" to "periwinkle",
        "starfield" to "opal_mist",
    )
}

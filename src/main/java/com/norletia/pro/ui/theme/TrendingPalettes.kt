/*
 * Defines fourteen palettes, combines them with curated and luxe themes into a premium cycle, and
 * resolves string ids to palettes through a lookup map. The originals get a readable name. Dark
 * entries among the originals and curated themes are dropped, luxe themes are appended, and every
 * entry passes through ensureReadable. The id map is built from the cycle, world styles, legacy
 * dark ids and fixed aliases. Unknown ids fall back to the first cycle entry. Declaration order
 * matters: premiumCycle must be initialized before the map and default, because both read it.
 */
package com.norletia.pro.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Trending theme palettes and the premium cycle built from them together with the
 * curated and luxe themes. Every palette in the cycle is passed through [ensureReadable].
 */
object TrendingPalettes {
    /**
     * Colors are passed positionally after the id. The light palettes here pass seventeen of them
     * and leave isDark at its default.
     */
    val IridescentGlass = TrendingPalette(
        id = "iridescent_glass",
        Color(0xFF5B8CFF), Color(0xFFB388FF), Color(0xFF3D5AFE), Color(0xFF82B1FF),
        Color(0xFFF3F0FF), Color(0xFFE3F2FD), Color(0xFFE8EAF6),
        Color(0xFF8C9EFF), Color(0xFF536DFE), Color(0xFF3D5AFE), Color(0xFF1A237E),
        Color(0xFFE1BEE7), Color(0xB38C9EFF), Color(0x40536DFE), Color(0xFF283593),
        Color(0xFFF5F3FF), Color(0xFFFBF9FF),
        motifLabel = "Glass flowers",
        motifImageUrl = "https://images.unsplash.com/photo-1490750967868-88aa4486c946?w=1200&q=80&auto=format&fit=crop",
    )

    /**
     * Dark palettes pass two extra colors and set isDark = true, so the cycle filter keeps this
     * palette itself out of premiumCycle, and its aliases must resolve another way.
     */
    val MidnightNeon = TrendingPalette(
        id = "midnight_neon",
        Color(0xFF00E5FF), Color(0xFFFF4081), Color(0xFF0A1628), Color(0xFF18FFFF),
        Color(0xFF0D1B2A), Color(0xFF1B2838), Color(0xFF243B55),
        Color(0xFF00BCD4), Color(0xFF0277BD), Color(0xFF01579B), Color(0xFF001B3D),
        Color(0xFFFF80AB), Color(0x9900E5FF), Color(0x6600E5FF), Color(0xFF00B8D4),
        Color(0xFF0A1628), Color(0xFF122033), Color(0xFFE8F4FF), Color(0xFFB0BEC5),
        isDark = true,
        motifLabel = "Neon city night",
        motifImageUrl = "https://images.unsplash.com/photo-1514525253161-7a46d19cd819?w=1200&q=80&auto=format&fit=crop",
    )

    val SoftGold = TrendingPalette(
        id = "soft_gold",
        Color(0xFFC9A227), Color(0xFFFFE082), Color(0xFF8D6E00), Color(0xFFFFD54F),
        Color(0xFFFFF8E7), Color(0xFFFFECB3), Color(0xFFFFE0B2),
        Color(0xFFFFE082), Color(0xFFFFCA28), Color(0xFFFFA000), Color(0xFF8D6E00),
        Color(0xFFFFF3E0), Color(0xB3FFD54F), Color(0x40FFA000), Color(0xFF6D4C00),
        Color(0xFFFFFBF2), Color(0xFFFFFDF8),
        motifLabel = "Golden leaves",
        motifImageUrl = "https://images.unsplash.com/photo-1502082553048-f009c37129b9?w=1200&q=80&auto=format&fit=crop",
    )

    val OceanGloss = TrendingPalette(
        id = "ocean_gloss",
        Color(0xFF00ACC1), Color(0xFF4DD0E1), Color(0xFF006064), Color(0xFF18FFFF),
        Color(0xFFE0F7FA), Color(0xFFB2EBF2), Color(0xFF80DEEA),
        Color(0xFF4DD0E1), Color(0xFF00BCD4), Color(0xFF0097A7), Color(0xFF006064),
        Color(0xFFA7FFEB), Color(0xB34DD0E1), Color(0x4000ACC1), Color(0xFF004D40),
        Color(0xFFF0FBFC), Color(0xFFF7FEFF),
        motifLabel = "Ocean nature",
        motifImageUrl = "https://images.unsplash.com/photo-1507525428034-b723cf961d3e?w=1200&q=80&auto=format&fit=crop",
    )

    val VioletChrome = TrendingPalette(
        id = "violet_chrome",
        Color(0xFF7C4DFF), Color(0xFFE040FB), Color(0xFF4A148C), Color(0xFFB388FF),
        Color(0xFFF3E5F5), Color(0xFFE1BEE7), Color(0xFFCE93D8),
        Color(0xFFB388FF), Color(0xFF7C4DFF), Color(0xFF651FFF), Color(0xFF4A148C),
        Color(0xFFF8BBD0), Color(0xB37C4DFF), Color(0x407C4DFF), Color(0xFF311B92),
        Color(0xFFFBF5FF), Color(0xFFFFFAFF),
        motifLabel = "Celebrity runway",
        motifImageUrl = "https://images.unsplash.com/photo-1515886657613-9f3515b0c78f?w=1200&q=80&auto=format&fit=crop",
    )

    val AuroraMist = TrendingPalette(
        id = "aurora_mist",
        Color(0xFF00C853), Color(0xFFFF80AB), Color(0xFF1B5E20), Color(0xFF69F0AE),
        Color(0xFFE8F5E9), Color(0xFFFCE4EC), Color(0xFFE0F2F1),
        Color(0xFF69F0AE), Color(0xFF00E676), Color(0xFF00C853), Color(0xFF1B5E20),
        Color(0xFFFF80AB), Color(0xB369F0AE), Color(0x4000C853), Color(0xFF004D40),
        Color(0xFFF4FFF7), Color(0xFFFAFFFB),
        motifLabel = "Aurora leaves",
        motifImageUrl = "https://images.unsplash.com/photo-1469474968028-56623f02e42e?w=1200&q=80&auto=format&fit=crop",
    )

    val EmberMetal = TrendingPalette(
        id = "ember_metal",
        Color(0xFFFF6E40), Color(0xFFFFAB40), Color(0xFFBF360C), Color(0xFFFF9E80),
        Color(0xFFFBE9E7), Color(0xFFFFCCBC), Color(0xFFFFAB91),
        Color(0xFFFFAB91), Color(0xFFFF7043), Color(0xFFE64A19), Color(0xFFBF360C),
        Color(0xFFFFE0B2), Color(0xB3FF7043), Color(0x40FF6E40), Color(0xFFBF360C),
        Color(0xFFFFF6F3), Color(0xFFFFFAF8),
        motifLabel = "Sports heat",
        motifImageUrl = "https://images.unsplash.com/photo-1461896836934-ffe607ba6851?w=1200&q=80&auto=format&fit=crop",
    )

    val PearlCyan = TrendingPalette(
        id = "pearl_cyan",
        Color(0xFF0091EA), Color(0xFF00E5FF), Color(0xFF01579B), Color(0xFF40C4FF),
        Color(0xFFE1F5FE), Color(0xFFB3E5FC), Color(0xFF81D4FA),
        Color(0xFF40C4FF), Color(0xFF00B0FF), Color(0xFF0091EA), Color(0xFF01579B),
        Color(0xFFE0F7FA), Color(0xB340C4FF), Color(0x400091EA), Color(0xFF01579B),
        Color(0xFFF3FAFF), Color(0xFFF8FCFF),
        motifLabel = "People & trends",
        motifImageUrl = "https://images.unsplash.com/photo-1529156069898-49953e39b3ac?w=1200&q=80&auto=format&fit=crop",
    )

    val BloomGarden = TrendingPalette(
        id = "bloom_garden",
        Color(0xFFE91E63), Color(0xFFFF80AB), Color(0xFF880E4F), Color(0xFFFF4081),
        Color(0xFFFFF0F5), Color(0xFFFCE4EC), Color(0xFFF8BBD0),
        Color(0xFFFF80AB), Color(0xFFE91E63), Color(0xFFC2185B), Color(0xFF880E4F),
        Color(0xFFFFCDD2), Color(0xB3FF80AB), Color(0x40E91E63), Color(0xFFAD1457),
        Color(0xFFFFF7FA), Color(0xFFFFFBFD),
        motifLabel = "Flowers in bloom",
        motifImageUrl = "https://images.unsplash.com/photo-1496062031456-07b74fc0d37b?w=1200&q=80&auto=format&fit=crop",
    )

    val ForestCanopy = TrendingPalette(
        id = "forest_canopy",
        Color(0xFF2E7D32), Color(0xFF81C784), Color(0xFF1B5E20), Color(0xFF66BB6A),
        Color(0xFFE8F5E9), Color(0xFFC8E6C9), Color(0xFFA5D6A7),
        Color(0xFF81C784), Color(0xFF43A047), Color(0xFF2E7D32), Color(0xFF1B5E20),
        Color(0xFFDCEDC8), Color(0xB381C784), Color(0x402E7D32), Color(0xFF1B5E20),
        Color(0xFFF3FAF3), Color(0xFFF8FCF8),
        motifLabel = "Forest leaves",
        motifImageUrl = "https://images.unsplash.com/photo-1441974231531-c6227db76b6e?w=1200&q=80&auto=format&fit=crop",
    )

    val StadiumRoar = TrendingPalette(
        id = "stadium_roar",
        Color(0xFFFF5722), Color(0xFFFFC107), Color(0xFFBF360C), Color(0xFFFF7043),
        Color(0xFFFFF3E0), Color(0xFFFFE0B2), Color(0xFFFFCC80),
        Color(0xFFFFB74D), Color(0xFFFF9800), Color(0xFFF57C00), Color(0xFFE65100),
        Color(0xFFFFECB3), Color(0xB3FF9800), Color(0x40FF5722), Color(0xFFBF360C),
        Color(0xFFFFF8F0), Color(0xFFFFFBF5),
        motifLabel = "Trending sports",
        motifImageUrl = "https://images.unsplash.com/photo-1574629810360-7efbbe195018?w=1200&q=80&auto=format&fit=crop",
    )

    val RedCarpet = TrendingPalette(
        id = "red_carpet",
        Color(0xFFD32F2F), Color(0xFFFFD54F), Color(0xFFB71C1C), Color(0xFFEF5350),
        Color(0xFFFFEBEE), Color(0xFFFFCDD2), Color(0xFFEF9A9A),
        Color(0xFFEF9A9A), Color(0xFFE53935), Color(0xFFC62828), Color(0xFFB71C1C),
        Color(0xFFFFF59D), Color(0xB3EF5350), Color(0x40D32F2F), Color(0xFFB71C1C),
        Color(0xFFFFF5F5), Color(0xFFFFFAFA),
        motifLabel = "Celebrity moment",
        motifImageUrl = "https://images.unsplash.com/photo-1492684223066-81342ee5ff30?w=1200&q=80&auto=format&fit=crop",
    )

    val MonsoonMist = TrendingPalette(
        id = "monsoon_mist",
        Color(0xFF0277BD), Color(0xFF4FC3F7), Color(0xFF01579B), Color(0xFF29B6F6),
        Color(0xFFEEF3F7), Color(0xFFD5E1EA), Color(0xFFB7CAD8),
        Color(0xFF4FC3F7), Color(0xFF039BE5), Color(0xFF0277BD), Color(0xFF01579B),
        Color(0xFFB2EBF2), Color(0xB34FC3F7), Color(0x400277BD), Color(0xFF01579B),
        Color(0xFFF2FAFF), Color(0xFFF7FCFF),
        motifLabel = "Monsoon nature",
        motifImageUrl = "https://images.unsplash.com/photo-1428908728789-d2de25dbd4e2?w=1200&q=80&auto=format&fit=crop",
    )

    /**
     * Like MidnightNeon, isDark = true keeps this palette out of the cycle, so the "starfield" and
     * "events" aliases resolve through legacyDark or end at default.
     */
    val Starfield = TrendingPalette(
        id = "starfield",
        Color(0xFF9575FF), Color(0xFF18FFFF), Color(0xFF0D0221), Color(0xFFB388FF),
        Color(0xFF0D0221), Color(0xFF1A0A3E), Color(0xFF2D1B69),
        Color(0xFF7C4DFF), Color(0xFF651FFF), Color(0xFF4527A0), Color(0xFF12005E),
        Color(0xFF18FFFF), Color(0x997C4DFF), Color(0x667C4DFF), Color(0xFF18FFFF),
        Color(0xFF0D0221), Color(0xFF160836), Color(0xFFE8F4FF), Color(0xFFB0BEC5),
        isDark = true,
        motifLabel = "Trending cosmos",
        motifImageUrl = "https://images.unsplash.com/photo-1462331940025-496dfbfc7564?w=1200&q=80&auto=format&fit=crop",
    )

    /**
     * This order fixes the order of the cycle's first entries, and so which palette becomes
     * default.
     */
    private val originals = listOf(
        IridescentGlass,
        MidnightNeon,
        SoftGold,
        OceanGloss,
        VioletChrome,
        AuroraMist,
        EmberMetal,
        PearlCyan,
        BloomGarden,
        ForestCanopy,
        StadiumRoar,
        RedCarpet,
        MonsoonMist,
        Starfield,
    )

    // Named originals plus curated themes, without dark ones, followed by the luxe themes.
    val premiumCycle: List<TrendingPalette> = originals.map { palette ->
        val name = palette.name.ifBlank { legacyName(palette.id) }
        // copy changes only the name, and all fourteen ids have a legacyName entry. The filter
        // runs after curated themes are added, so it drops dark originals and dark curated themes
        // alike, while luxe themes join afterwards whatever their isDark. ensureReadable is
        // applied last, so byId and default hand out these processed copies, not the vals above.
        palette.copy(name = name)
    }
        .plus(CuratedThemes.all)
        .filterNot(TrendingPalette::isDark)
        .plus(LuxeThemes.all)
        .map(::ensureReadable)

    /**
     * Later puts overwrite earlier ones: world-style palettes replace cycle entries with the same
     * id, and the legacy and alias keys written last win over both.
     */
    private val all: Map<String, TrendingPalette> = buildMap {
        // byId holds cycle palettes only, so legacy and alias targets resolve against the cycle
        // and never against world styles. Its initial capacity is at least 16.
        val byId = LinkedHashMap<String, TrendingPalette>(16.coerceAtLeast(premiumCycle.size))
        premiumCycle.forEach { palette -> byId[palette.id] = palette }
        premiumCycle.forEach { palette -> put(palette.id, palette) }
        WorldStyles.all.forEach { style -> put(style.palette.id, style.palette) }
        // Each pair maps the old id to the cycle palette of its target. A pair whose target is not
        // in the cycle is skipped, leaving any earlier entry for that old id in place.
        LuxeThemes.legacyDark.forEach { (oldId, targetId) ->
            byId[targetId]?.let { put(oldId, it) }
        }
        // Aliases resolve by target id against the cycle, so they store the processed cycle copy
        // rather than the val passed in. Keys such as "bloom_garden" equal a cycle id and rewrite
        // that entry with the cycle palette, undoing any world-style override for it.
        putAlias(byId, "default", IridescentGlass)
        // MidnightNeon is not in the cycle, so "ai" and "space" resolve through
        // legacyDark["midnight_neon"] or else fall back to default.
        putAlias(byId, "ai", MidnightNeon)
        putAlias(byId, "foldables", VioletChrome)
        putAlias(byId, "green", AuroraMist)
        putAlias(byId, "cricket", SoftGold)
        putAlias(byId, "monsoon", OceanGloss)
        putAlias(byId, "budget_phones", PearlCyan)
        putAlias(byId, "space", MidnightNeon)
        putAlias(byId, "festive", SoftGold)
        putAlias(byId, "finance", PearlCyan)
        putAlias(byId, "gaming", VioletChrome)
        putAlias(byId, "health", AuroraMist)
        putAlias(byId, "food", EmberMetal)
        putAlias(byId, "bloom_garden", BloomGarden)
        putAlias(byId, "forest_canopy", ForestCanopy)
        putAlias(byId, "stadium_roar", StadiumRoar)
        putAlias(byId, "red_carpet", RedCarpet)
        putAlias(byId, "monsoon_mist", MonsoonMist)
        putAlias(byId, "starfield", Starfield)
        putAlias(byId, "flowers", BloomGarden)
        putAlias(byId, "leaves", ForestCanopy)
        putAlias(byId, "sports", StadiumRoar)
        putAlias(byId, "celebrity", RedCarpet)
        putAlias(byId, "people", PearlCyan)
        putAlias(byId, "nature", ForestCanopy)
        putAlias(byId, "events", Starfield)
    }

    /**
     * This is the first cycle entry, the processed copy of the first non-dark original. It also
     * serves as the fallback for unknown ids and unresolved aliases. An empty cycle would make
     * first() throw.
     */
    val default: TrendingPalette
        get() = premiumCycle.first()

    /**
     * Any id missing from the map yields default, so callers always get a palette.
     */
    fun byId(id: String): TrendingPalette =
        all[id] ?: default

    /**
     * Human-facing theme name. Palettes without a name fall back to a readable name
     * derived from the id, or the id itself when it is not a known palette.
     */
    fun displayName(id: String): String {
        // The lookup may substitute a different palette through an alias or default. The fallback
        // name, though, is derived from the requested id: an alias key like "flowers" whose
        // palette has a blank name shows "flowers". An unknown id shows default's name whenever
        // that name is non-blank.
        val palette = byId(id)
        return palette.name.ifBlank { legacyName(id) }
    }

    /**
     * Only the fourteen original ids map to title-case names. Any other id is returned unchanged.
     */
    private fun legacyName(id: String): String =
        when (id) {
            "starfield" -> "Starfield"
            "soft_gold" -> "Soft Gold"
            "monsoon_mist" -> "Monsoon Mist"
            "ocean_gloss" -> "Ocean Gloss"
            "iridescent_glass" -> "Iridescent Glass"
            "midnight_neon" -> "Midnight Neon"
            "aurora_mist" -> "Aurora Mist"
            "violet_chrome" -> "Violet Chrome"
            "ember_metal" -> "Ember Metal"
            "pearl_cyan" -> "Pearl Cyan"
            "stadium_roar" -> "Stadium Roar"
            "bloom_garden" -> "Bloom Garden"
            "forest_canopy" -> "Forest Canopy"
            "red_carpet" -> "Red Carpet"
            else -> id
        }

    /**
     * The palette following [id] in the premium cycle, wrapping around; an unknown id
     * counts as the first entry.
     */
    fun nextAfter(id: String): TrendingPalette {
        // indexOfFirst gives -1 for an id not in the cycle, such as "midnight_neon".
        // coerceAtLeast(0) treats that as index 0, so the result is the second entry. With a cycle
        // of 20, the id at index 19 gives (19 + 1) % 20 = 0, wrapping to the first.
        val index = premiumCycle.indexOfFirst { it.id == id }.coerceAtLeast(0)
        return premiumCycle[(index + 1) % premiumCycle.size]
    }

    /**
     * Shuffled ids of the premium cycle. When another id is available, the first entry
     * is never [exceptId].
     */
    fun shuffledQueue(exceptId: String? = null): List<String> {
        // shuffled returns a new randomly ordered list, and toMutableList allows the in-place swap
        // below.
        val ids = premiumCycle.map { it.id }.shuffled().toMutableList()
        if (exceptId != null && ids.size > 1 && ids.first() == exceptId) {
            // Position 0 holds exceptId, so the first differing id sits at index 1 or later.
            // coerceAtLeast(1) only matters when every id equals exceptId, and then swapping 0 and
            // 1 changes nothing. Example: [a, a, b] with exceptId a swaps indices 0 and 2, giving
            // [b, a, a]. Later positions may still hold exceptId.
            val swapWith = ids.indexOfFirst { it != exceptId }.coerceAtLeast(1)
            val tmp = ids[0]
            ids[0] = ids[swapWith]
            ids[swapWith] = tmp
        }
        return ids
    }

    /**
     * This is an extension on the map under construction, so put writes into the buildMap result
     * while lookups go through the cycle-only byId.
     */
    private fun MutableMap<String, TrendingPalette>.putAlias(
        byId: Map<String, TrendingPalette>,
        oldId: String,
        target: TrendingPalette,
    ) {
        // Resolve through the premium registry first, then through the legacy dark
        // mapping, and fall back to the default palette.
        val premium = byId[target.id]
            ?: byId[LuxeThemes.legacyDark[target.id]]
            ?: default
        // The stored value always comes from byId or default, so every alias points at a cycle
        // entry.
        put(oldId, premium)
    }
}

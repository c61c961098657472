package com.norletia.pro.lang

import java.util.Locale

/**
 * One place that settles what a language code means for translate.googleapis (the `tl` target).
 *
 * Everything inside the app speaks BCP-47; Google's endpoint takes only a slice of it, under its own
 * spellings (`zh-CN` not `zh`, `iw` not `he`). Codes it doesn't know are mapped to the nearest
 * language it DOES know and translated "approximately".
 *
 * Dead and constructed languages map to null — there is nothing to render a translation in.
 * Pure on purpose: no Android dependency.
 */
object LangCodes {

    /** Languages translate.googleapis accepts as a `tl` target (its supported-language list). */
    val GOOGLE_TL = setOf(
        "aa","ab","ace","ach","af","ak","alz","am","ar","as","av","awa","ay","az","ba","bal","ban","bbc",
        "bci","be","bem","ber","ber-Latn","bew","bg","bho","bik","bm","bm-Nkoo","bn","bo","br","bs","bts",
        "btx","bua","ca","ce","ceb","cgg","ch","chk","chm","ckb","cnh","co","crh","crh-Latn","crs","cs",
        "cv","cy","da","de","din","doi","dov","dv","dyu","dz","ee","el","en","eo","es","et","eu","fa",
        "fa-AF","ff","fi","fj","fo","fon","fr","fr-CA","fur","fy","ga","gaa","gd","gl","gn","gom","gu",
        "gv","ha","haw","hi","hil","hmn","hr","hrx","ht","hu","hy","iba","id","ig","ilo","is","it","iu",
        "iu-Latn","iw","ja","jam","jw","ka","kac","kek","kg","kha","kk","kl","km","kn","ko","kr","kri",
        "ktu","ku","kv","ky","la","lb","lg","li","lij","lmo","ln","lo","lt","ltg","lua","luo","lus","lv",
        "mad","mai","mak","mam","mfe","mg","mh","mi","min","mk","ml","mn","mni-Mtei","mr","ms","ms-Arab",
        "mt","mwr","my","ndc-ZW","ne","new","nhe","nl","no","nr","nso","nus","ny","oc","om","or","os",
        "pa","pa-Arab","pag","pam","pap","pl","ps","pt","pt-PT","qu","rn","ro","rom","ru","rw","sa","sah",
        "sat","sat-Latn","scn","sd","se","sg","shn","si","sk","sl","sm","sn","so","sq","sr","ss","st",
        "su","sus","sv","sw","szl","ta","tcy","te","tet","tg","th","ti","tiv","tk","tl","tn","to","tpi",
        "tr","trp","ts","tt","tum","ty","tyv","udm","ug","uk","ur","uz","ve","vec","vi","war","wo","xh",
        "yi","yo","yua","yue","zap","zh-CN","zh-TW","zu",
    )

    /** BCP-47 base → whatever translate.googleapis calls it, where they differ (lowercase keys). */
    private val ALIASES = mapOf(
        "he" to "iw", "jv" to "jw", "nb" to "no", "nn" to "no", "fil" to "tl", "mo" to "ro",
        "sh" to "sr", "bh" to "bho", "mni" to "mni-Mtei", "in" to "id", "ji" to "yi",
        "cmn" to "zh-CN", "zh" to "zh-CN", "yue" to "yue", "tw" to "ak",
    )

    /**
     * Nearest translatable language for codes translate.googleapis doesn't know — mostly small
     * regional / African / indigenous languages. A translation into one of these is approximate.
     */
    val NEAREST = mapOf(
        "ks" to "ur", "brx" to "hi", "bi" to "tpi", "ho" to "tpi", "na" to "en", "nv" to "en",
        "ng" to "en", "kj" to "en", "hz" to "en", "oj" to "en", "rm" to "de", "sc" to "it",
        "wa" to "fr", "za" to "zh-CN",
        "ady" to "ru", "afb" to "ar", "agr" to "es", "ain" to "ja", "ale" to "en", "alt" to "ru",
        "an" to "es", "anp" to "hi", "arn" to "es", "arp" to "en", "arw" to "en", "ast" to "es",
        "bas" to "fr", "bax" to "fr", "bcl" to "bik", "bej" to "ar", "bgn" to "bal", "bin" to "en",
        "bla" to "en", "bnx" to "ln", "bpy" to "bn", "bug" to "id", "byn" to "ti", "cad" to "en",
        "car" to "en", "cay" to "en", "cch" to "ha", "ccp" to "bn", "chn" to "en", "cho" to "en",
        "chp" to "en", "chr" to "en", "chy" to "en", "cr" to "en", "csb" to "pl", "dak" to "en",
        "dar" to "ru", "dav" to "sw", "dje" to "fr", "dsb" to "de", "dua" to "fr", "dyo" to "fr",
        "efi" to "en", "eka" to "en", "ewo" to "fr", "ext" to "es", "fan" to "es", "fat" to "ak",
        "frr" to "de", "frs" to "de", "gag" to "tr", "gan" to "zh-CN", "gay" to "id", "gba" to "sg",
        "gil" to "en", "glk" to "fa", "gon" to "hi", "gor" to "id", "grb" to "en", "gsw" to "de",
        "guc" to "es", "gur" to "en", "guz" to "sw", "gwi" to "en", "hai" to "en", "hak" to "zh-CN",
        "hif" to "hi", "hne" to "hi", "hnn" to "tl", "hoc" to "hi", "hop" to "en", "hsb" to "de",
        "hup" to "en", "ibb" to "en", "ifc" to "fr", "iii" to "zh-CN", "ii" to "zh-CN", "ik" to "en",
        "kaa" to "uz", "kab" to "ber-Latn", "kaj" to "ha", "kam" to "sw", "kbd" to "ru", "kbp" to "fr",
        "kde" to "sw", "kea" to "pt", "kfo" to "fr", "khq" to "fr", "ki" to "sw", "kjx" to "id",
        "kkj" to "fr", "kln" to "sw", "kmb" to "pt", "kmr" to "ku", "knc" to "kr", "koi" to "kv",
        "kok" to "gom", "kos" to "en", "kpe" to "en", "krc" to "ru", "krj" to "hil", "krl" to "fi",
        "kru" to "hi", "ksb" to "sw", "ksf" to "fr", "ksh" to "de", "kum" to "ru", "kut" to "en",
        "kw" to "cy", "lag" to "sw", "lkt" to "en", "lu" to "lua", "luy" to "sw", "mas" to "sw",
        "mer" to "sw", "mgh" to "pt", "mgo" to "fr", "mua" to "fr", "mzn" to "fa", "naq" to "af",
        "nd" to "zu", "nds" to "de", "nmg" to "fr", "nnh" to "fr", "nyn" to "cgg", "rof" to "sw",
        "rwk" to "sw", "saq" to "sw", "sbp" to "sw", "seh" to "ny", "ses" to "fr", "shi" to "ber",
        "smn" to "se", "swc" to "sw", "teo" to "sw", "twq" to "fr", "tzm" to "ber", "vai" to "en",
        "vun" to "sw", "wae" to "de", "xog" to "lg", "yav" to "fr", "zgh" to "ber", "nan" to "zh-TW",
        "wuu" to "zh-CN", "hsn" to "zh-CN", "cjy" to "zh-CN", "jgo" to "fr", "jmc" to "sw",
        "agq" to "fr", "asa" to "sw", "bez" to "sw", "ebu" to "sw",
        "bjn" to "id", "hni" to "zh-CN",
    )

    /** Extinct, classical and constructed languages: no translation target for these. */
    val NO_TARGET = setOf(
        "akk", "elx", "hit", "got", "ang", "enm", "gmh", "goh", "grc", "cop", "gez", "kaw",
        "kho", "ae", "cu", "pi", "arc", "jpr", "jrb", "vo", "io", "ia", "ie", "jbo",
    )

    /** Languages written right-to-left. */
    private val RTL = setOf(
        "ar", "he", "iw", "fa", "ur", "ps", "sd", "ug", "yi", "ji", "dv", "ckb", "ks",
        "syr", "arc", "bal", "bgn", "glk", "mzn",
        "afb", "jrb", "jpr", "nqo", "sam", "lrc", "azb", "prs", "pnb", "khw", "bqi", "mde", "skr",
    )

    /** Google's code for this, or null if the endpoint can't take it.
     *  For languages with NO Google code use [translateTarget]. */
    fun google(code: String?): String? {
        val raw = (code ?: "").trim().replace('_', '-')
        if (raw.isEmpty()) return null
        val c = raw.lowercase(Locale.ROOT)
        // Traditional variants must be caught before the bare `zh` prefix below, which would
        // otherwise send them all to zh-CN.
        if (c.startsWith("zh-hant") || c == "zh-tw" || c == "zh-hk" || c == "zh-mo") return "zh-TW"
        if (c.startsWith("zh")) return "zh-CN"
        if (c == "pt-pt" || c == "pt-ao" || c == "pt-mz") return "pt-PT"
        if (c == "fr-ca") return "fr-CA"
        if (c == "fa-af") return "fa-AF"
        // `pa-PK` is written in Shahmukhi, which Google calls `pa-Arab`.
        if (c == "pa-pk" || c == "pa-arab") return "pa-Arab"
        if (c == "ms-arab") return "ms-Arab"
        // Matched against the raw spelling so the set's own casing comes back, e.g. "mni-mtei"
        // returns "mni-Mtei".
        GOOGLE_TL.firstOrNull { it.equals(raw, ignoreCase = true) }?.let { return it }
        val base = c.substringBefore('-')
        // Aliases run before the base lookup so "he-IL" becomes "iw" and "nb-NO" becomes "no". A
        // region alone never survives: "de-AT" falls through to "de".
        ALIASES[base]?.let { return it }
        return GOOGLE_TL.firstOrNull { it.equals(base, ignoreCase = true) }
    }

    /** Where a translation of [code] GOES: Google's own code when it knows the language, otherwise
     *  the nearest language it DOES know, or null for languages with no target. */
    fun translateTarget(code: String?): String? {
        google(code)?.let { return it }
        val raw = (code ?: "").trim().replace('_', '-')
        val c = raw.lowercase(Locale.ROOT)
        val base = c.substringBefore('-')
        // Dead and constructed languages are checked before NEAREST and end the lookup with null.
        if (base in NO_TARGET) return null
        val hit = NEAREST[base] ?: return null
        // A Chinese-family code tagged with a Taiwan / Hong Kong / Macau region gets Traditional.
        val region = raw.substringAfter('-', "").uppercase(Locale.ROOT)
        return if (hit == "zh-CN" && region in setOf("TW", "HK", "MO")) "zh-TW" else hit
    }

    /** True if a translation target exists for [code] at all — exact on Google, else approximate
     *  via [translateTarget]. */
    fun translatable(code: String?): Boolean = translateTarget(code) != null

    /** True when [code] has no exact Google code but still translates via the nearest-language
     *  approximation. */
    fun approximate(code: String?): Boolean = google(code) == null && translateTarget(code) != null

    /** True when [code] is a right-to-left language (or a RTL-script variant). */
    fun isRtl(code: String?): Boolean {
        val raw = (code ?: "").trim().replace('_', '-')
        val c = raw.lowercase(Locale.ROOT)
        // Arabic-script and Nkoo variants are decided first, so "pa-Arab" is RTL even though `pa`
        // is not in RTL.
        if ("-arab" in c || c == "fa-af" || c == "bm-nkoo" || c == "pa-pk" || c == "ms-arab") return true
        // Explicit Latin, Cyrillic or Devanagari tags override the base, e.g. "ks-Deva" and
        // "sd-IN" are LTR although ks and sd are listed as RTL.
        if ("-latn" in c || "-cyrl" in c || "-deva" in c || c == "sd-in" || c == "ks-in") return false
        // Azerbaijani is LTR except the Iranian variant, written in Arabic script.
        if (c == "az-ir") return true
        return c.substringBefore('-') in RTL
    }

    /** Best `tl` code for [code], else [fallback]'s Google code, else `en`. Never null. */
    fun googleOr(code: String?, fallback: String = "en"): String =
        translateTarget(code) ?: google(fallback) ?: "en"

    /** Normalize Google's legacy spellings (`iw`, `in`, `jw`, `ji`, `mni-Mtei`) and bare `zh` to
     *  BCP-47; anything else passes through trimmed, with `_` turned into `-`. */
    fun bcp47(code: String?): String {
        val c = (code ?: "").trim().replace('_', '-')
        // Matching is case-insensitive, but unmatched input is returned in its original case.
        return when (c.lowercase(Locale.ROOT)) {
            "iw" -> "he"
            "in" -> "id"
            "zh" -> "zh-CN"
            "jw" -> "jv"
            "ji" -> "yi"
            "mni-mtei" -> "mni"
            else -> c
        }
    }

    /** Map a code to the tag used for text-to-speech voices: Chinese variants become
     *  `cmn-Hans-CN` / `cmn-Hant-TW` / `yue-Hant-HK`, everything else keeps its [bcp47] form. */
    fun speechTag(code: String?): String {
        // Going through bcp47 first turns "iw" into "he" and bare "zh" into "zh-CN" before the
        // Chinese checks.
        val raw = bcp47(code)
        val lo = raw.lowercase(Locale.ROOT)
        return when {
            lo == "zh" || lo == "zh-cn" || lo.startsWith("zh-hans") || lo == "zh-sg" -> "cmn-Hans-CN"
            lo == "zh-tw" || lo.startsWith("zh-hant") -> "cmn-Hant-TW"
            lo == "zh-hk" || lo == "yue" -> "yue-Hant-HK"
            else -> bcp47(code)
        }
    }

    /** Detect a language from the dominant Unicode SCRIPT of [text] (first 4000 characters).
     *  Returns null when no script covers at least a third of the letters. */
    fun detectScript(text: String): String? {
        val counts = HashMap<String, Int>()
        var letters = 0
        // The text is scanned as UTF-16 chars, so supplementary-plane letters arrive as
        // surrogates, fail isLetter and never vote. Only the first 4000 chars are read.
        for (ch in text.take(4000)) {
            if (!ch.isLetter()) continue
            letters++
            val key = when {
                ch.code in 0x3040..0x30FF || ch.code in 0x31F0..0x31FF || ch.code in 0xFF66..0xFF9F -> "ja"
                ch.code in 0xAC00..0xD7AF || ch.code in 0x1100..0x11FF || ch.code in 0x3130..0x318F -> "ko"
                // han counted apart from japanese: kana decides, so a Japanese line heavy in kanji is still kept right
                ch.code in 0x4E00..0x9FFF || ch.code in 0x3400..0x4DBF || ch.code in 0xF900..0xFAFF -> "han"
                ch.code in 0x0600..0x06FF || ch.code in 0x0750..0x077F -> "ar"
                ch.code in 0x0900..0x097F -> "hi"
                ch.code in 0x0980..0x09FF -> "bn"
                ch.code in 0x0A00..0x0A7F -> "pa"
                ch.code in 0x0A80..0x0AFF -> "gu"
                ch.code in 0x0B80..0x0BFF -> "ta"
                ch.code in 0x0C00..0x0C7F -> "te"
                ch.code in 0x0C80..0x0CFF -> "kn"
                ch.code in 0x0D00..0x0D7F -> "ml"
                ch.code in 0x0D80..0x0DFF -> "si"
                ch.code in 0x0E00..0x0E7F -> "th"
                ch.code in 0x0E80..0x0EFF -> "lo"
                ch.code in 0x1780..0x17FF -> "km"
                ch.code in 0x1000..0x109F -> "my"
                ch.code in 0x0400..0x04FF -> "ru"
                ch.code in 0x0370..0x03FF -> "el"
                ch.code in 0x0590..0x05FF -> "he"
                ch.code in 0x10A0..0x10FF -> "ka"
                ch.code in 0x0530..0x058F -> "hy"
                ch.code in 0x1200..0x137F -> "am"
                // Latin and unlisted scripts stay AMBIGUOUS: no vote
                else -> null
            }
            if (key != null) counts[key] = (counts[key] ?: 0) + 1
        }
        // Empty text or text with no letters at all returns null rather than dividing nothing.
        if (letters == 0) return null
        val winner = when {
            (counts["ja"] ?: 0) > 0 && (counts["ja"]!! + (counts["han"] ?: 0)) * 3 >= letters -> "ja"
            else -> counts.maxByOrNull { it.value }?.let { (k, v) -> if (v * 3 >= letters) k else null }
        }
        // Han with no kana is reported as Simplified Chinese.
        return if (winner == "han") "zh-CN" else winner
    }

    private fun flagOf(cc: String): String {
        // Anything that is not exactly two uppercase ASCII letters gets a fixed fallback glyph
        // instead of a broken pair.
        if (cc.length != 2 || cc.any { it !in 'A'..'Z' }) return "\uD83C\uDFF3"
        // Regional indicator A is U+1F1E6, so "DE" gives U+1F1E9 followed by U+1F1EA.
        return String(Character.toChars(0x1F1E6 + (cc[0] - 'A'))) + String(Character.toChars(0x1F1E6 + (cc[1] - 'A')))
    }

    /** Regional-indicator flag emoji for the ISO-3166 code [cc] (any case). */
    fun flag(cc: String): String = flagOf(cc.uppercase(Locale.ROOT))

    /** All ISO-3166 countries plus Kosovo as (code, English name, flag), sorted by name. The flag
     *  is shown as a regional-indicator emoji. */
    fun countries(): List<Triple<String, String, String>> {
        val out = mutableListOf<Triple<String, String, String>>()
        // Kosovo is appended by hand. distinct keeps it single if Locale already lists it.
        for (cc in (Locale.getISOCountries().toList() + listOf("XK")).distinct()) {
            // A country Locale cannot name shows its code instead of an empty label.
            val name = if (cc == "XK") "Kosovo" else Locale("", cc).getDisplayCountry(Locale.ENGLISH).ifBlank { cc }
            out += Triple(cc, name, flagOf(cc))
        }
        return out.sortedBy { it.second }
    }

    /**
     * Every ISO-639 language PLUS every translate.googleapis `tl` code mapped to BCP-47, as
     * (bcp47Tag, "English Name · Endonym"). Tags that Locale can't name are dropped. Sorted by name.
     */
    fun languages(): List<Pair<String, String>> {
        val codes = (Locale.getISOLanguages().toList() + GOOGLE_TL.filter { it != "iw" && it != "jw" }
            .map { bcp47(it) }).distinct()
        return codes.mapNotNull { tag ->
            val loc = Locale.forLanguageTag(tag)
            val english = loc.getDisplayName(Locale.ENGLISH)
            // Locale echoes codes it cannot name, so a display name equal to the tag means unknown
            // and is dropped.
            if (english.isBlank() || english.equals(tag, ignoreCase = true)) return@mapNotNull null
            val native = loc.getDisplayName(loc)
            // The endonym is added only when it differs from the English name.
            val label = if (native.isBlank() || native.equals(english, ignoreCase = true)) english else "$english · $native"
            tag to label
        }.distinctBy { it.first }.sortedBy { it.second.lowercase(Locale.ROOT) }
    }

    // News language key → the `gl` region codes that make up its Google News edition set.
    val NEWS_EDITIONS = mapOf(
        "en" to listOf("US", "GB", "AU", "CA", "IN", "IE", "NZ", "ZA", "SG", "PH", "NG", "KE",
            "PK", "MY", "BW", "ET", "GH", "IL", "LB", "NA", "TZ", "UG", "ZW", "BD"),
        "es-419" to listOf("MX", "AR", "CL", "CO", "CU", "PE", "US", "VE"),
        "es" to listOf("ES"), "fr" to listOf("FR", "BE", "CA", "CH", "MA", "SN"),
        "de" to listOf("DE", "AT", "CH"), "it" to listOf("IT"),
        "nl" to listOf("NL", "BE"), "pt-419" to listOf("BR"), "pt-150" to listOf("PT"),
        "ru" to listOf("RU", "UA"), "uk" to listOf("UA"), "pl" to listOf("PL"), "cs" to listOf("CZ"),
        "sk" to listOf("SK"), "hu" to listOf("HU"), "ro" to listOf("RO"), "bg" to listOf("BG"),
        "sr" to listOf("RS"), "sl" to listOf("SI"), "lt" to listOf("LT"), "lv" to listOf("LV"),
        "el" to listOf("GR"), "tr" to listOf("TR"), "he" to listOf("IL"),
        "ar" to listOf("EG", "AE", "LB", "SA"),
        "ja" to listOf("JP"), "ko" to listOf("KR"), "zh-Hans" to listOf("CN"),
        "zh-Hant" to listOf("TW", "HK"),
        "hi" to listOf("IN"), "bn" to listOf("BD", "IN"), "ta" to listOf("IN"),
        "te" to listOf("IN"), "ml" to listOf("IN"), "mr" to listOf("IN"),
        "th" to listOf("TH"), "vi" to listOf("VN"), "id" to listOf("ID"),
        "ms" to listOf("MY"), "no" to listOf("NO"), "sv" to listOf("SE"),
    )

    /**
     * Resolve [code] (any case / script variant) to one of the [NEWS_EDITIONS] keys, or null if no
     * feed exists. Chinese collapses to `zh-Hans` (Mainland) or `zh-Hant` (Taiwan/HK);
     * Portuguese/Spanish get their Europe-vs-Latin-America editions.
     */
    fun newsLangKey(code: String): String? {
        val c = code.trim().replace('_', '-').lowercase(Locale.ROOT)
        val key = when {
            c.startsWith("zh-hant") || c == "zh-tw" || c == "zh-hk" -> "zh-Hant"
            c.startsWith("zh") -> "zh-Hans"
            // Exact European variants must be tested before the broader prefix, so "pt-PT" goes to
            // pt-150 while "pt-BR" and bare "pt" go to pt-419. The same holds for "es-ES" against
            // es-419.
            c == "pt-pt" -> "pt-150"
            c.startsWith("pt") -> "pt-419"
            c == "es-es" -> "es"
            c.startsWith("es") -> "es-419"
            c == "iw" || c.startsWith("he") -> "he"
            // Both Norwegian written forms share the single `no` edition.
            c == "nb" || c == "nn" -> "no"
            else -> c.substringBefore('-')
        }
        // A language with no edition list gives null, which newsParams turns into the English
        // fallback.
        return if (key in NEWS_EDITIONS) key else null
    }

    /**
     * Build the Google News query-parameter string (`hl`, `gl`, `ceid`) for [lang] and [country].
     * A country outside the language's editions falls back to its first edition; a language with
     * no feed falls back to English at the current country (or `US` when English has no edition there).
     */
    fun newsParams(lang: String, country: String): String {
        val cc = country.uppercase(Locale.ROOT)
        var gl = cc
        val listKey = newsLangKey(lang)
        val hl = if (listKey == null) {
            // Unknown languages read English news, keeping the country only when it has an English
            // edition. ("xx", "KE") gives "hl=en-KE&gl=KE&ceid=KE:en".
            if (cc !in NEWS_EDITIONS.getValue("en")) gl = "US"
            "en-$gl"
        } else {
            val regions = NEWS_EDITIONS.getValue(listKey)
            // A country outside the language's editions moves to the first one. ("de", "FR") gives
            // gl=DE.
            if (cc !in regions) gl = regions.first()
            when (listKey) {
                "pt-150" -> "pt-PT"
                "pt-419" -> "pt-BR"
                "es-419" -> "es-419"
                "zh-Hans" -> "zh-CN"
                "zh-Hant" -> "zh-" + if (gl == "HK") "HK" else "TW"
                "en" -> "en-$gl"
                "he" -> "iw"
                else -> listKey
            }
        }
        // ceid always pairs gl with the edition key, e.g. ("pt-PT", "BR") gives
        // "hl=pt-PT&gl=PT&ceid=PT:pt-150".
        return "hl=$hl&gl=$gl&ceid=$gl:${listKey ?: "en"}"
    }
}

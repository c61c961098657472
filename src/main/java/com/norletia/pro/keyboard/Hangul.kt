package com.norletia.pro.keyboard

/**
 * Hangul jamo composition engine.
 * Composes a sequence of compatibility jamo into Hangul syllables.
 *
 * Example: "ㄱㅏㅁㅅㅏ" → "감사"
 *
 * Korean syllable composition follows: (choseong × 21 + jungseong) × 28 + jongseong + 0xAC00
 */
object Hangul {

    // Choseong (initial consonant) — standard Korean Unicode jamo
    private const val CHO = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ"

    // Jungseong (medial vowel)
    private const val JUNG = "ㅏㅐㅑㅒㅓㅔㅕㅖㅗㅘㅙㅚㅛㅜㅝㅞㅟㅠㅡㅢㅣ"

    // Jongseong (final consonant) — empty = none
    private val JONG = listOf(
        "", "ㄱ", "ㄲ", "ㄳ", "ㄴ", "ㄵ", "ㄶ", "ㄷ",
        "ㄹ", "ㄺ", "ㄻ", "ㄼ", "ㄽ", "ㄾ", "ㄿ", "ㅀ",
        "ㅁ", "ㅂ", "ㅄ", "ㅅ", "ㅆ", "ㅇ", "ㅈ", "ㅊ", "ㅋ", "ㅌ", "ㅍ", "ㅎ"
    )

    // Compound vowel table: (base + second vowel) → compound
    private val vowelCompounds = mapOf(
        "ㅗㅏ" to 'ㅘ', "ㅗㅐ" to 'ㅙ', "ㅗㅣ" to 'ㅚ',
        "ㅜㅓ" to 'ㅝ', "ㅜㅔ" to 'ㅞ', "ㅜㅣ" to 'ㅟ',
        "ㅡㅣ" to 'ㅢ'
    )

    // Compound consonant table: (base + second) → compound
    private val consonantClusters = mapOf(
        "ㄱㅅ" to 'ㄳ', "ㄴㅈ" to 'ㄵ', "ㄴㅎ" to 'ㄶ',
        "ㄹㄱ" to 'ㄺ', "ㄹㅁ" to 'ㄻ', "ㄹㅂ" to 'ㄼ',
        "ㄹㅅ" to 'ㄽ', "ㄹㅌ" to 'ㄾ', "ㄹㅍ" to 'ㄿ',
        "ㄹㅎ" to 'ㅀ', "ㅂㅅ" to 'ㅄ'
    )

    // Split compound consonants for rebalancing (e.g. ㄳ → ㄱ + ㅅ)
    private val split = consonantClusters.entries.associate { (k, v) ->
        v to Pair(k[0], k[1])
    }

    fun isVowel(c: Char) = c in "ㅏㅐㅑㅒㅓㅔㅕㅖㅗㅘㅙㅚㅛㅜㅝㅞㅟㅠㅡㅢㅣ"
    fun isCons(c: Char) = c in "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ" ||
                          c in "ㄳㄵㄶㄺㄻㄼㄽㄾㄿㅀㅄ"

    /**
     * Compose a jamo string into Hangul syllables.
     *
     * Input: sequence of mixed consonant/vowel jamo.
     * Output: composed syllables, non-Hangul chars passed through.
     */
    fun compose(jamo: String): String {
        val sb = StringBuilder()
        // Pending syllable parts; null marks an empty slot.
        var cho: Char? = null
        var jun: Char? = null
        var jon: Char? = null

        fun flush() {
            if (cho != null && jun != null) {
                val ci = CHO.indexOf(cho!!)
                val ji = JUNG.indexOf(jun!!)
                // For example, ㄱㅏㅁ gives (0 × 21 + 0) × 28 + 0xAC00, plus ㅁ at JONG index 16,
                // which is 0xAC10, 감; ㅅㅏ gives 9 × 21 × 28 = 5292 added to 0xAC00, which is
                // 0xC0AC, 사.
                val ji2 = (ci * 21 + ji) * 28 + 0xAC00
                // A null final looks up "", index 0, which adds nothing.
                val jc = JONG.indexOf(jon?.toString() ?: "").coerceAtLeast(0)
                sb.append((ji2 + jc).toChar())
            } else if (cho != null) {
                sb.append(cho)
            } else if (jun != null) {
                sb.append(jun)
            }
            cho = null; jun = null; jon = null
        }

        for (i in jamo.indices) {
            val c = jamo[i]
            if (isVowel(c)) {
                if (jon != null) {
                    // Rebalance: move jongseong to new syllable as choseong
                    val splitCons = split[jon]
                    // Only the second part of a compound final moves, so ㄷㅏㄹㄱㅏ gives 달가.
                    if (splitCons != null) {
                        jon = splitCons.first
                        flush()
                        cho = splitCons.second
                    } else {
                        // A simple final moves whole, so ㄱㅏㅁㅏ gives 가마, not 감ㅏ.
                        val moved = jon
                        jon = null; flush(); cho = moved
                    }
                    jun = c
                } else if (jun != null) {
                    // Only listed pairs merge: ㅗㅏ becomes ㅘ, while ㅏㅏ flushes and starts a new
                    // vowel.
                    val compound = vowelCompounds["$jun$c"]
                    if (compound != null) {
                        jun = compound
                    } else {
                        flush(); jun = c
                    }
                } else {
                    jun = c
                }
            } else if (isCons(c)) {
                if (cho != null && jun != null && jon == null) {
                    // ㄸ, ㅃ and ㅉ are not in JONG, so here they always open a new syllable.
                    if (c.toString() in JONG) {
                        jon = c
                    } else {
                        flush(); cho = c  // can't be jongseong
                    }
                } else if (jon != null) {
                    // ㄹ followed by ㄱ merges to ㄺ; an unlisted pair such as ㄱㄱ flushes and starts
                    // a new syllable.
                    val compound = consonantClusters["$jon$c"]
                    if (compound != null) {
                        jon = compound
                    } else {
                        flush(); cho = c
                    }
                } else if (cho == null && jun == null) {
                    cho = c
                } else {
                    // Reached with a consonant but no vowel pending, or with a vowel but no
                    // consonant; either one is emitted bare.
                    flush(); cho = c
                }
            } else {
                // Any non-jamo char, spaces and composed syllables included, ends the current
                // syllable.
                flush()
                sb.append(c)
            }
        }
        flush()
        return sb.toString()
    }
}

package com.norletia.pro.keyboard

/**
 * Ethiopic transliteration engine for Ge'ez script (U+1200-U+137F).
 * Converts Latin phonetics to Ethiopic syllables.
 *
 * Example: "selam" → "ሰላም"
 *
 * Each consonant is first written in its sixth form (base + 5, no vowel); a following
 * vowel replaces it with the form at base + offset of the same row.
 * Lone vowels use the entries of the glottal row (አ).
 */
object Ethiopic {

    // First-form code point of each consonant row
    private val base = linkedMapOf(
        // Digraphs first for greedy matching
        "sh" to 0x1238,  // ሸ
        "ch" to 0x1278,  // ቸ
        "kh" to 0x12B8,  // ኸ
        "ny" to 0x1298,  // ኘ
        "zh" to 0x12E0,  // ዠ
        "ts" to 0x1338,  // ጸ
        "gn" to 0x1298,  // ኘ
        // Single consonants
        "h"  to 0x1200,  // ሀ
        "l"  to 0x1208,  // ለ
        "H"  to 0x1210,  // ሐ
        "m"  to 0x1218,  // መ
        "r"  to 0x1228,  // ረ
        "s"  to 0x1230,  // ሰ
        "x"  to 0x1238,  // ሸ
        "q"  to 0x1240,  // ቀ
        "Q"  to 0x1250,  // ቐ
        "b"  to 0x1260,  // በ
        "v"  to 0x1268,  // ቨ
        "t"  to 0x1270,  // ተ
        "c"  to 0x1278,  // ቸ
        "n"  to 0x1290,  // ነ
        "N"  to 0x1298,  // ኘ
        "k"  to 0x12A8,  // ከ
        "K"  to 0x12B8,  // ኸ
        "w"  to 0x12C8,  // ወ
        "z"  to 0x12D8,  // ዘ
        "Z"  to 0x12E0,  // ዠ
        "y"  to 0x12E8,  // የ
        "d"  to 0x12F0,  // ደ
        "j"  to 0x1300,  // ጀ
        "g"  to 0x1308,  // ገ
        "T"  to 0x1320,  // ጠ
        "C"  to 0x1328,  // ጨ
        "P"  to 0x1330,  // ጰ
        "S"  to 0x1338,  // ጸ
        "f"  to 0x1348,  // ፈ
        "p"  to 0x1350,  // ፐ
        "'"  to 0x12A0,  // አ (glottal)
        "`"  to 0x12D0,  // ዐ (pharyngeal)
    )

    // Vowel table: key → offset from the first form of the consonant row
    // e=0, u=1, i=2, a=3, E/ie/ee=4, I=5 (sixth form), o=6
    private val vowels = linkedMapOf(
        "ie" to 4, "ee" to 4, "E" to 4,
        "e" to 0,
        "u" to 1,
        "i" to 2,
        "a" to 3,
        "o" to 6,
        "I" to 5,
        "A" to 3,  // alt
        "U" to 1,  // alt
        "O" to 6,  // alt
    )

    // Lone vowels (standalone, no consonant attached), from the glottal row
    private val lone = mapOf(
        "a"  to 0x12A0,  // አ
        "A"  to 0x12A0,  // አ
        "e"  to 0x12A5,  // እ
        "u"  to 0x12A1,  // ኡ
        "U"  to 0x12A1,  // ኡ
        "i"  to 0x12A2,  // ኢ
        "ie" to 0x12A4,  // ኤ
        "ee" to 0x12A4,  // ኤ
        "E"  to 0x12A4,  // ኤ
        "o"  to 0x12A6,  // ኦ
        "O"  to 0x12A6,  // ኦ
        "I"  to 0x12A5,  // እ
    )

    /**
     * Convert Latin text to Ethiopic. Supports greedy digraphs,
     * and the labialized "wa" forms for consonants other than w.
     */
    fun convert(word: String): String {
        // Ethiopic code points are single UTF-16 chars here, so setLength(sb.length - 1) later
        // drops exactly the sixth form written for a consonant.
        val sb = StringBuilder()
        var i = 0
        // First-form code of the consonant whose sixth form ends sb, or -1 when no vowel may
        // attach.
        var lastConsIdx = -1

        while (i < word.length) {
            // Try base consonants (with vowel attachment if possible)
            if (lastConsIdx >= 0) {
                // "wa" after a consonant (except w): replace it with the labialized form at base + 7
                if (word.startsWith("wa", i) &&
                    Character.isDefined(lastConsIdx + 7) && lastConsIdx != 0x12C8) {
                    sb.setLength(sb.length - 1)
                    // For example, "gwa" turns the sixth form 0x130D into 0x1308 + 7 = 0x130F;
                    // this runs before the consonant lookup, which would otherwise take w as ወ.
                    appendCode(sb, lastConsIdx + 7)
                    i += 2
                    // Reset so a following vowel stands alone instead of rewriting the labialized
                    // form.
                    lastConsIdx = -1
                    continue
                }
                // Try vowels
                val v = vowels.keys.find { word.startsWith(it, i) }
                // vowels keeps insertion order, so "ie" and "ee" are tried before "e"; after s,
                // "ie" gives 0x1230 + 4.
                if (v != null) {
                    val offset = vowels[v]!!
                    // Replace last char with vowel form
                    sb.setLength(sb.length - 1)
                    // For example, "se" turns ስ (0x1235) into 0x1230 + 0, ሰ; "la" gives 0x1208 +
                    // 3, ላ.
                    appendCode(sb, lastConsIdx + offset)
                    i += v.length
                    // One vowel per consonant: in "sea" the a after ሰ falls through to the lone
                    // table and becomes አ.
                    lastConsIdx = -1
                    continue
                }
            }

            // Try consonants (digraphs first, then singles)
            val cons = base.keys.find { word.startsWith(it, i) }
            // base keeps insertion order, so "sh" wins over "s" and "h"; keys are case-sensitive,
            // so "h" and "H" map to different rows.
            if (cons != null) {
                val code = base[cons]!!
                // A consonant with no vowel after it already reads right, like the m of "selam",
                // which stays ም (0x121D).
                appendCode(sb, code + 5) // sixth form (no vowel) until a vowel follows
                lastConsIdx = code       // remember for vowel replacement
                i += cons.length
                continue
            }
            // Anything that is not a consonant ends the chance of attaching; lone has the same
            // keys as vowels, so lone vowels are reached only with no consonant pending.
            lastConsIdx = -1

            // Lone vowels (standalone, longest match first)
            val lv = lone.keys.sortedByDescending { it.length }.find { word.startsWith(it, i) }
            // Sorted longest first, so "ie" gives ኤ rather than ኢ followed by እ.
            if (lv != null) {
                appendCode(sb, lone[lv]!!)
                i += lv.length
                continue
            }

            // Punctuation
            val ch = word[i]
            // Other chars, including digits, spaces and unmapped letters such as "F", pass through
            // unchanged.
            sb.append(when (ch) {
                '.' -> '\u1362'
                ',' -> '\u1363'
                ';' -> '\u1364'
                ':' -> '\u1365'
                '?' -> '\u1367'
                else -> ch.toString()
            })
            i++
        }
        return sb.toString()
    }

    private fun appendCode(sb: StringBuilder, code: Int) {
        sb.appendCodePoint(code)
    }
}

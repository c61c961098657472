package com.norletia.pro.keyboard

/**
 * Indian phonetic layer.
 *
 * Roman keys → Indic script via base+offset arithmetic on the Unicode
 * blocks, so one consonant/vowel table serves every script:
 *
 *   Devanagari 0900 (Hindi/Marathi) · Gurmukhi 0A00 · Gujarati 0A80 ·
 *   Odia 0B00 · Tamil 0B80 · Telugu 0C00 · Kannada 0C80 · Malayalam 0D00
 *
 * Inherent schwa: a bare consonant renders with the inherent "a"
 * (ka→क). A following vowel replaces it (ki→कि); consonants in a row are
 * joined with a virama, and in Dravidian scripts a word ending in a
 * consonant gets a closing virama.
 */
object IndicPhonetic {

    /**
     * Start of each script's Unicode block. Every table value is an offset added to one of these,
     * so DEVA + 0x15 = U+0915 क and TAML + 0x15 = U+0B95 க.
     */
    const val DEVA = 0x0900
    const val GURU = 0x0A00
    const val GUJR = 0x0A80
    const val ORYA = 0x0B00
    const val TAML = 0x0B80
    const val TELU = 0x0C00
    const val KNDA = 0x0C80
    const val MLYM = 0x0D00

    /**
     * Offset of the virama in every block, e.g. U+094D in Devanagari.
     */
    private const val VIRAMA = 0x4D

    /**
     * Maps a Roman key to the offsets emitted in order. Keys are case-sensitive ("t" and "T"
     * differ). Entries with several offsets are ready-made clusters, so "ksh" gives ka + virama +
     * ssa.
     */
    private val CONS = linkedMapOf(
        "kSh" to intArrayOf(0x15, VIRAMA, 0x37),
        "ksh" to intArrayOf(0x15, VIRAMA, 0x37),
        "GY" to intArrayOf(0x1C, VIRAMA, 0x1E),
        "jny" to intArrayOf(0x1C, VIRAMA, 0x1E),
        "chh" to intArrayOf(0x1B),
        "kh" to intArrayOf(0x16), "gh" to intArrayOf(0x18),
        "ng" to intArrayOf(0x19), "ch" to intArrayOf(0x1A),
        "Ch" to intArrayOf(0x1B), "jh" to intArrayOf(0x1D),
        "ny" to intArrayOf(0x1E), "Th" to intArrayOf(0x20),
        "Dh" to intArrayOf(0x22), "th" to intArrayOf(0x25),
        "dh" to intArrayOf(0x27), "ph" to intArrayOf(0x2B),
        "bh" to intArrayOf(0x2D), "sh" to intArrayOf(0x36),
        "Sh" to intArrayOf(0x37), "zh" to intArrayOf(0x34),
        "rr" to intArrayOf(0x31),
        "k" to intArrayOf(0x15), "g" to intArrayOf(0x17),
        "c" to intArrayOf(0x1A), "j" to intArrayOf(0x1C),
        "T" to intArrayOf(0x1F), "D" to intArrayOf(0x21),
        "N" to intArrayOf(0x23), "t" to intArrayOf(0x24),
        "d" to intArrayOf(0x26), "n" to intArrayOf(0x28),
        "p" to intArrayOf(0x2A), "f" to intArrayOf(0x2B),
        "b" to intArrayOf(0x2C), "m" to intArrayOf(0x2E),
        "y" to intArrayOf(0x2F), "r" to intArrayOf(0x30),
        "l" to intArrayOf(0x32), "L" to intArrayOf(0x33),
        "v" to intArrayOf(0x35), "w" to intArrayOf(0x35),
        "s" to intArrayOf(0x38), "S" to intArrayOf(0x37),
        "h" to intArrayOf(0x39), "q" to intArrayOf(0x15),
        "x" to intArrayOf(0x15, VIRAMA, 0x38),
        "z" to intArrayOf(0x1C),
    )

    // independent vowel offset to dependent sign (matra) offset;
    // -1 = no sign, the inherent 'a' stays
    private fun vowels(dravidian: Boolean) = linkedMapOf(
        "aa" to (0x06 to 0x3E),
        "A" to (0x06 to 0x3E),
        "ai" to (0x10 to 0x48),
        "au" to (0x14 to 0x4C),
        "ou" to (0x14 to 0x4C),
        "ii" to (0x08 to 0x40),
        "I" to (0x08 to 0x40),
        "ee" to (if (dravidian) (0x0F to 0x47) else (0x08 to 0x40)),
        "ei" to (0x10 to 0x48),
        "uu" to (0x0A to 0x42),
        "U" to (0x0A to 0x42),
        "oo" to (if (dravidian) (0x13 to 0x4B) else (0x0A to 0x42)),
        "Ri" to (0x0B to 0x43),
        "R" to (0x0B to 0x43),
        "E" to (0x0F to 0x47),
        "O" to (0x13 to 0x4B),
        "a" to (0x05 to -1),
        "i" to (0x07 to 0x3F),
        "u" to (0x09 to 0x41),
        "e" to (if (dravidian) (0x0E to 0x46) else (0x0F to 0x47)),
        "o" to (if (dravidian) (0x12 to 0x4A) else (0x13 to 0x4B)),
    )

    private val SIGNS = mapOf("M" to 0x02, "H" to 0x03, "~" to 0x01, "^" to 0x01)

    // replacement offset to try when a script has no letter at an offset
    private val FALL = mapOf(
        0x16 to 0x15, 0x17 to 0x15, 0x18 to 0x15, 0x1B to 0x1A, 0x1D to 0x1C,
        0x20 to 0x1F, 0x21 to 0x1F, 0x22 to 0x1F, 0x25 to 0x24, 0x26 to 0x24,
        0x27 to 0x24, 0x2B to 0x2A, 0x2C to 0x2A, 0x2D to 0x2A, 0x37 to 0x36,
        0x36 to 0x38, 0x34 to 0x33, 0x33 to 0x32, 0x31 to 0x30,
        0x0E to 0x0F, 0x12 to 0x13, 0x46 to 0x47, 0x4A to 0x4B,
        0x35 to 0x2C, 0x19 to 0x28, 0x1E to 0x28, 0x23 to 0x28, 0x01 to 0x02,
    )

    // offsets treated as missing in Tamil
    private val TAMIL_GAPS = setOf(
        0x16, 0x17, 0x18, 0x1B, 0x1D, 0x20, 0x21, 0x22, 0x25, 0x26, 0x27,
        0x2B, 0x2C, 0x2D, 0x0B, 0x43, 0x01, 0x03,
    )

    fun dravidian(base: Int) =
        base == TAML || base == TELU || base == KNDA || base == MLYM

    /**
     * An offset counts as present only if the running JVM's Unicode data assigns the code point,
     * minus the Tamil gaps.
     */
    private fun defined(base: Int, off: Int): Boolean {
        val cp = base + off
        if (!Character.isDefined(cp) || Character.getType(cp) == Character.UNASSIGNED.toInt()) return false
        // Tamil has no separate letters for these (aspirates, voiced stops, ...)
        if (base == TAML && off in TAMIL_GAPS) return false
        return true
    }

    /**
     * Tamil "bh" (0x2D) is a gap and falls back to 0x2A, giving ப. If the chain ends on no
     * assigned letter, the result is the empty string and that key vanishes from the output.
     */
    private fun cp(base: Int, off0: Int): String {
        var off = off0
        var steps = 0
        // follow the fallback chain at most four times
        while (!defined(base, off)) {
            if (steps >= 4) break
            off = FALL[off] ?: break
            steps++
        }
        // This runs after the fallback, so Tamil "~" (0x01, a gap, falling back to 0x02) also
        // becomes ம் (U+0BAE U+0BCD).
        if (base == TAML && off == 0x02) {
            // Tamil anusvara is written as ma + virama
            return String(Character.toChars(base + 0x2E)) + String(Character.toChars(base + VIRAMA))
        }
        return if (defined(base, off)) String(Character.toChars(base + off)) else ""
    }

    // longest table key first: 3 chars down to 1
    fun convert(word: String, base: Int): String {
        // Dravidian scripts read "e"/"o" as short and "ee"/"oo" as long e/o. Other scripts read
        // "ee"/"oo" as long ii/uu.
        val vmap = vowels(dravidian(base))
        val out = StringBuilder()
        var i = 0
        var pendingConsonant = false  // last emitted char is a consonant

        while (i < word.length) {
            var matched = false
            // At one length, a consonant key wins over a vowel, and a vowel over a sign. Trying
            // longer keys first keeps "ai" from splitting into "a" + "i".
            for (n in 3 downTo 1) {
                if (i + n > word.length) continue
                val tok = word.substring(i, i + n)
                val quad = CONS[tok]
                val vow = vmap[tok]
                val sgn = SIGNS[tok]
                if (quad != null) {
                    // Consecutive consonants are joined, so "kt" gives क्त.
                    if (pendingConsonant) out.append(cp(base, VIRAMA))
                    for (o in quad) out.append(cp(base, o))
                    pendingConsonant = true; i += n; matched = true; break
                }
                if (vow != null) {
                    // After a consonant the vowel becomes its matra ("ki" gives कि) and "a" adds
                    // nothing. Otherwise the independent letter is written ("i" gives इ).
                    if (pendingConsonant) {
                        if (vow.second >= 0) out.append(cp(base, vow.second)) // matra; -1→'a' keeps the inherent vowel
                    } else {
                        out.append(cp(base, vow.first))
                    }
                    pendingConsonant = false; i += n; matched = true; break
                }
                // A sign clears the consonant state, so a consonant after it gets no virama.
                if (sgn != null) {
                    out.append(cp(base, sgn))
                    pendingConsonant = false; i += n; matched = true; break
                }
            }
            if (!matched) {
                val ch = word[i]
                // Digit d becomes base + 0x66 + d without the defined check, e.g. '5' gives U+096B
                // in Devanagari. '.' becomes the danda U+0964 only in the four northern scripts.
                if (ch.isDigit()) out.append(String(Character.toChars(base + 0x66 + (ch - '0'))))
                else if (ch == '.') out.append(if (base == DEVA || base == GURU || base == GUJR || base == ORYA) "\u0964" else ".")
                else out.append(ch)
                // Any other character ends the cluster, so a word followed by a space gets no
                // closing virama.
                pendingConsonant = false; i++
            }
        }
        // Tamil "kal" gives க + ல + ் = கல்.
        if (pendingConsonant && dravidian(base)) out.append(cp(base, VIRAMA))
        return out.toString()
    }
}

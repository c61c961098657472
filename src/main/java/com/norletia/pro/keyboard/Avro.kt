package com.norletia.pro.keyboard

/**
 * Avro-style Bangla phonetic engine.
 *
 * Mapping-table design: a longest-match lexer reads Latin text into tokens
 * (consonant / vowel / standalone sign / phola-like), then a composer emits Bangla script:
 * ya-phala joins, conjunct (hasanta) joins for listed clusters,
 * vowel-sign forms after consonants, independent vowel letters elsewhere.
 * Hindi output is composed in the Bangla block and then shifted to Devanagari.
 */
object Avro {

    private const val HASANTA = "\u09cd"
    private const val Y_BN = "\u09df"

    /**
     * Type is 'C' consonant, 'V' vowel, 'S' sign or pass-through, or 'P' phola-like. kar is the
     * form used after a consonant.
     */
    private class Tok(val latin: String, val type: Char, val main: String, val kar: String = "")

    // the lexer tries the longest key (3→1 chars) first
    private val CONS = linkedMapOf(
        "kkh" to "ক্ষ", "kSh" to "ক্ষ", "kh" to "খ", "k" to "ক", "gh" to "ঘ", "g" to "গ", "Ng" to "ঙ",
        "chh" to "ছ", "ch" to "ছ", "c" to "চ", "jh" to "ঝ", "j" to "জ", "J" to "জ", "NG" to "ঞ",
        "Th" to "ঠ", "T" to "ট", "Dh" to "ঢ", "D" to "ড", "N" to "ণ",
        "th" to "থ", "t``" to "ৎ", "t" to "ত", "dh" to "ধ", "d" to "দ", "n" to "ন",
        "ph" to "ফ", "f" to "ফ", "p" to "প", "bh" to "ভ", "v" to "ভ", "b" to "ব",
        "m" to "ম", "z" to "য", "r" to "র", "l" to "ল",
        "Sh" to "ষ", "sh" to "শ", "S" to "শ", "s" to "স", "h" to "হ",
        "Rh" to "\u09dd", "R" to "\u09dc", "y" to "\u09df", "Y" to "\u09df", "x" to "ক্স", "q" to "ক",
    )

    /**
     * "o" has an empty sign because after a consonant it is the inherent vowel.
     */
    private val VOW = linkedMapOf( // latin → (independent letter, vowel sign)
        "rri" to ("ঋ" to "ৃ"), "oi" to ("ঐ" to "ৈ"), "OI" to ("ঐ" to "ৈ"), "ou" to ("ঔ" to "ৌ"), "OU" to ("ঔ" to "ৌ"),
        "ee" to ("ঈ" to "ী"), "oo" to ("উ" to "ু"), "aa" to ("আ" to "া"), "A" to ("আ" to "া"), "a" to ("আ" to "া"),
        "I" to ("ঈ" to "ী"), "i" to ("ই" to "ি"), "U" to ("ঊ" to "ূ"), "u" to ("উ" to "ু"),
        "E" to ("এ" to "ে"), "e" to ("এ" to "ে"), "O" to ("ও" to "ো"), "o" to ("অ" to ""),
    )

    private val SIGN = linkedMapOf(
        "ng" to "ং", ":" to "ঃ", "^" to "ঁ", "." to "।",
        "0" to "০", "1" to "১", "2" to "২", "3" to "৩", "4" to "৪",
        "5" to "৫", "6" to "৬", "7" to "৭", "8" to "৮", "9" to "৯", "," to ",",
    )

    // Consonant pairs joined with a hasanta (্) in Bangla mode.
    private val JOIN = setOf(
        "কক", "কট", "কত", "কম", "কল", "কস", "গন", "গল", "গম", "গধ", "চচ", "চছ",
        "জজ", "জঝ", "জঞ", "ঞচ", "ঞছ", "ঞজ", "টট", "ডড", "ণট", "ণড", "ণণ", "তত", "তথ",
        "তম", "তন", "দদ", "দধ", "দব", "দম", "দভ", "নত", "নথ", "নদ", "নধ", "নন",
        "নম", "নস", "নট", "নড", "পত", "পপ", "পন", "পল", "পস", "বদ", "বব", "বধ",
        "বল", "মপ", "মব", "মম", "মল", "মভ", "লক", "লগ", "লপ", "লট", "লল", "লম",
        "লব", "শচ", "শন", "শম", "শল", "সক", "সখ", "সট", "সত", "সথ", "সন", "সপ",
        "সফ", "সম", "সল", "ষট", "ষঠ", "ষণ", "ষপ", "ষম", "হন", "হম", "হল", "ঙক", "ঙগ",
        "ঙখ", "ঙঘ",
    )

    // onsets that take র-phola in Bangla mode
    private val R_PHALA = setOf("ক", "খ", "গ", "ঘ", "ত", "থ", "দ", "ধ", "প", "ফ", "ব", "ভ", "শ", "স", "ড", "ট")

    private fun tokenize(w: String, hindi: Boolean): List<Tok> {
        val out = mutableListOf<Tok>()
        var i = 0
        while (i < w.length) {
            var tok: Tok? = null
            // Longest key wins: "kkh" becomes ক্ষ rather than k + kh, and "ng" becomes ং rather
            // than n + g.
            for (n in 3 downTo 1) {
                if (i + n <= w.length) {
                    val key = w.substring(i, i + n)
                    // Mode-specific keys are checked first, then vowels, consonants and signs. The
                    // first map holding the key decides its type.
                    tok = layoutSpecific(key, hindi)
                        ?: VOW[key]?.let { v -> Tok(key, 'V', v.first, v.second) }
                        ?: CONS[key]?.let { c -> Tok(key, 'C', c) }
                        ?: SIGN[key]?.let { s -> Tok(key, 'S', s) }
                    if (tok != null) break
                }
            }
            if (tok == null) {
                // bare letter not in maps: try case-folded, else pass through as sign
                val la = w[i].toString()
                val lo = w[i].lowercaseChar()
                // "K" falls back to "k". A character whose lowercase form is not a mapped letter,
                // or that is already lowercase, passes through unchanged as a sign.
                tok = if (lo != w[i] && (VOW.containsKey(lo.toString()) || CONS.containsKey(lo.toString())))
                    tokenize(lo.toString(), hindi).first() else Tok(la, 'S', la)
            }
            out.add(tok)
            // Every token covers at least one character, so the loop always ends.
            i += tok.latin.length
        }
        return out
    }

    /** Phonetic Latin → Bangla script, e.g. ami→আমি. */
    fun bangla(word: String): String = convert(word, hindi = false)

    /** Phonetic Latin → Devanagari, composed with the Hindi rules and then shifted. */
    fun hindi(word: String): String = toDevanagari(convert(word, hindi = true))

    private fun convert(word: String, hindi: Boolean): String {
        val toks = tokenize(word, hindi)
        val sb = StringBuilder()
        // Only a 'C' sets prevC true, so when it is true, prev is non-null.
        var prevC = false        // a consonant came last (phola-like tokens keep this)
        var prev: Tok? = null    // last consonant token
        toks.forEachIndexed { idx, tok ->
            val atEnd = idx == toks.lastIndex
            when (tok.type) {
                'C' -> {
                    // A consonant followed by y gives ya-phala: "ky" becomes ক্য.
                    if (prevC && tok.main == Y_BN) {
                        sb.append("্য")                  // ya-phala
                    } else if (prevC) {
                        // Bangla joins only listed clusters and র-phola onsets; Hindi always joins
                        if (!hindi) {
                            // In Bangla, "kt" gives ক্ত because কত is listed, and "pr" gives প্র
                            // through R_PHALA. An unlisted pair such as "kp" stays কপ.
                            if (JOIN.contains(prev!!.main + tok.main) ||
                                (tok.main == "র" && R_PHALA.contains(prev!!.main))) sb.append(HASANTA)
                        } else sb.append(HASANTA)
                    }
                    sb.append(tok.main); prevC = true
                }
                'P' -> sb.append(if (prevC) tok.kar else tok.main)
                'V' -> {
                    if (prevC) {
                        // In Hindi, "kam" gives कम, while "kama" gives कमा.
                        if (hindi && tok.latin == "a") {
                            // Hindi: 'a' after a consonant is inherent; only a word-final one gets the aa-kar
                            if (atEnd) sb.append("া")
                        } else if (!hindi && tok.latin == "o") {
                            // Bangla: 'o' after a consonant is inherent; only a word-final one gets the o-kar
                            if (atEnd && idx > 0) sb.append("ো")
                        } else sb.append(if (hindi && tok.latin == "o") "ো" else tok.kar)
                    } else sb.append(if (hindi && tok.latin == "a") "অ" else tok.main)
                    // After any vowel, the next consonant starts fresh and is never joined.
                    prevC = false
                }
                else -> { sb.append(tok.main); prevC = false }
            }
            // A 'P' token leaves prev untouched, so a consonant after it still pairs with the
            // earlier consonant.
            if (tok.type == 'C') prev = tok
        }
        return sb.toString()
    }

    /** Keys whose meaning depends on the mode, checked before the shared maps. */
    private fun layoutSpecific(key: String, hindi: Boolean): Tok? = when {
        // Only in Hindi is "ai" one vowel. In Bangla it splits into a + i.
        hindi && (key == "ai" || key == "AI") -> Tok(key, 'V', "ঐ", "ৈ")
        // 0x09B5 - 0x80 = 0x0935, which is व after toDevanagari.
        hindi && (key == "v" || key == "w" || key == "V" || key == "W") -> Tok(key, 'C', "\u09b5") // becomes व
        // After a consonant this gives ba-phala (্ব); elsewhere it gives ও.
        !hindi && (key == "w" || key == "W") -> Tok(key, 'P', "ও", "্ব")
        key == "Z" -> Tok(key, 'P', "য", "্য")
        else -> null
    }

    // Bangla → Devanagari: a few letters map explicitly, the rest of the Bangla block
    // shifts by -0x80 into the Devanagari block, anything else passes through.
    fun toDevanagari(bn: String): String {
        val sb = StringBuilder()
        for (ch in bn) {
            val c = ch.code
            // The explicit cases come before the range shift because a plain shift would land on a
            // different Devanagari code point for these letters.
            when {
                c == 0x09DF -> sb.append('य')                       // ya
                c == 0x09DC -> sb.append("\u0921\u093c")            // rra
                c == 0x09DD -> sb.append("\u0922\u093c")            // rha
                c == 0x09CE -> sb.append("त्")                      // khanda-ta
                c == 0x0964 -> sb.append('।')
                c == 0x09BC -> sb.append('\u093c')                  // nukta
                // Examples: ক 0x0995 becomes 0x0915 (क), and ০ 0x09E6 becomes 0x0966 (०).
                c in 0x0980..0x09FF -> sb.append((c - 0x80).toChar())
                else -> sb.append(ch)
            }
        }
        return sb.toString()
    }
}

/*
 * Converts romaji to hiragana by scanning the lowercased input left to right. At each position it
 * tries, in order, the sokuon and double-n rules, then a greedy lookup of up to four characters in
 * a lookup table, then a fallback for a lone n and for punctuation. The table is built once when
 * the object is initialised and is only read afterwards, so both functions keep no state between
 * calls. katakana is independent and can be applied to hiragana output.
 */
package com.norletia.pro.keyboard

/**
 * Romaji → hiragana, with doubled-consonant → っ ("akka"→あっか) and n before
 * consonants → ん.
 */
object Kana {

    private val CONSONANTS = "bcdfghjklmpqrstvwxyz"

    private val romajiToKana: Map<String, String> = HashMap<String, String>().apply {
        // A row adds one key for each vowel. An empty kana string skips that key, so no entry for
        // "yi" exists. Later puts overwrite earlier ones, which is how the special spellings below
        // replace row entries.
        fun row(c: String, vararg k: String) {
            val vs = listOf("a", "i", "u", "e", "o")
            vs.forEachIndexed { i, v -> if (i < k.size && k[i].isNotEmpty()) put(c + v, k[i]) }
        }

        // vowels
        row("", "あ", "い", "う", "え", "お")
        // k
        row("k", "か", "き", "く", "け", "こ")
        // g
        row("g", "が", "ぎ", "ぐ", "げ", "ご")
        // s
        row("s", "さ", "し", "す", "せ", "そ")
        // z
        row("z", "ざ", "じ", "ず", "ぜ", "ぞ")
        // t
        row("t", "た", "ち", "つ", "て", "と")
        // d
        row("d", "だ", "ぢ", "づ", "で", "ど")
        // n
        row("n", "な", "に", "ぬ", "ね", "の")
        // h
        row("h", "は", "ひ", "ふ", "へ", "ほ")
        // b
        row("b", "ば", "び", "ぶ", "べ", "ぼ")
        // p
        row("p", "ぱ", "ぴ", "ぷ", "ぺ", "ぽ")
        // m
        row("m", "ま", "み", "む", "め", "も")
        // y
        row("y", "や", "", "ゆ", "いぇ", "よ")
        // r
        row("r", "ら", "り", "る", "れ", "ろ")
        // w
        row("w", "わ", "うぃ", "う", "うぇ", "を")
        // l / x — small kana
        row("l", "ぁ", "ぃ", "ぅ", "ぇ", "ぉ")
        row("x", "ぁ", "ぃ", "ぅ", "ぇ", "ぉ")
        // f / v / j
        row("f", "ふぁ", "ふぃ", "ふ", "ふぇ", "ふぉ")
        row("v", "ゔぁ", "ゔぃ", "ゔ", "ゔぇ", "ゔぉ")
        row("j", "じゃ", "じ", "じゅ", "じぇ", "じょ")

        // special spellings
        put("shi", "し")
        put("chi", "ち")
        put("tsu", "つ")
        put("fu", "ふ")
        put("ji", "じ")

        // consonant + y + vowel (kya → きゃ)
        for ((k1, base) in listOf(
            "k" to "き", "g" to "ぎ", "s" to "し", "z" to "じ",
            "t" to "ち", "d" to "ぢ", "n" to "に", "h" to "ひ",
            "b" to "び", "p" to "ぴ", "m" to "み", "r" to "り"
        )) {
            put(k1 + "ya", base + "ゃ")
            put(k1 + "yu", base + "ゅ")
            put(k1 + "yo", base + "ょ")
            put(k1 + "ye", base + "ぇ")
        }
        // sh/ch/j + vowel without y (sha, chu, jo)
        for ((k1, base) in listOf(
            "sh" to "し", "ch" to "ち", "j" to "じ"
        )) {
            put(k1 + "a", base + "ゃ")
            put(k1 + "u", base + "ゅ")
            put(k1 + "o", base + "ょ")
            put(k1 + "e", base + "ぇ")
        }
        // ch + vowel
        put("cha", "ちゃ"); put("chu", "ちゅ"); put("cho", "ちょ"); put("che", "ちぇ")
        put("ti", "ち")
        put("tu", "つ")
        put("si", "し")
        put("zi", "じ")
        put("hu", "ふ")

        put("di", "ぢ")
        put("du", "づ")
        put("thi", "てぃ")
        put("dhi", "でぃ")
        put("twu", "とぅ")

        // small tsu
        put("xtu", "っ"); put("ltu", "っ"); put("xtsu", "っ")

        // small ya/yu/yo
        put("xya", "ゃ"); put("xyu", "ゅ"); put("xyo", "ょ")
        put("lya", "ゃ"); put("lyu", "ゅ"); put("lyo", "ょ")

        // nn disambiguation
        put("nn", "ん")
        put("n'", "ん")

        // long vowel mark
        put("-", "ー")
        put("wo", "を")
    }

    fun hiragana(word: String): String {
        val w = word.lowercase()
        val out = StringBuilder()
        var i = 0
        while (i < w.length) {

            // 1. doubled consonant → sokuon っ
            val c = w[i]
            // Emits っ but advances only one character, so the repeated consonant still starts the
            // next token: "akka" gives あ, then っ, then "ka" gives か. Double n is excluded so it
            // reaches the n rules. The input is lowercased first, so only lowercase consonants are
            // checked.
            if (i + 1 < w.length && w[i] == w[i + 1] && CONSONANTS.contains(c) && c != 'n') {
                out.append('っ'); i++; continue
            }
            val c2 = if (i + 2 < w.length) w[i + 2] else null
            // "tch" is treated like a doubled consonant, so "matcha" gives ま, っ, then "cha" gives
            // ちゃ.
            if (c == 't' && i + 2 < w.length && w[i + 1] == 'c' && c2 == 'h') {
                out.append('っ'); i++; continue
            }

            // 2. nn followed by vowel/y → ん
            if (c == 'n') {
                val c1 = w.getOrNull(i + 1)
                val c3 = w.getOrNull(i + 2)
                // Only the first n is consumed here, so "nna" becomes ん followed by "na" as な.
                // Without a following vowel or y, the table entry "nn" consumes both letters
                // instead.
                if (c1 == 'n' && c3 != null && "aiueoy".contains(c3)) {
                    out.append('ん'); i++; continue
                }
            }

            // 3. greedily match known tokens (up to 4 chars)
            var matched = false
            // Tries the longest chunk first, so four-letter keys such as "xtsu" win. Characters
            // with no key at any length fall through to step 4.
            for (n in 4 downTo 1) {
                if (i + n > w.length) continue
                val chunk = w.substring(i, i + n)
                romajiToKana[chunk]?.let {
                    out.append(it); i += n; matched = true
                }
                if (matched) break
            }
            if (matched) continue

            // 4. fallback: punctuation or the character as is
            var ch = c
            // lone n before a consonant or at the end → ん
            if (c == 'n') {
                // Any n left unmatched before a vowel or y is not turned into ん; it is appended
                // unchanged as a Latin letter below.
                val c1 = w.getOrNull(i + 1)
                if (c1 == null || (c1 != 'y' && !"aiueo".contains(c1))) {
                    out.append('ん'); i++; continue
                }
            }
            if (ch == '.') ch = '。'
            else if (ch == ',') ch = '、'
            else if (ch == '?') ch = '？'
            else if (ch == '!') ch = '！'
            out.append(ch); i++
        }
        return out.toString()
    }

    fun katakana(s: String): String {
        val out = StringBuilder()
        for (ch in s) {
            var c = ch.code
            // Hiragana U+3041..U+3096 and katakana sit 0x60 apart, so あ (U+3042) becomes ア
            // (U+30A2). Characters outside that range, such as ー or 。, are copied unchanged.
            if (c in 0x3041..0x3096) c += 0x60
            out.append(c.toChar())
        }
        return out.toString()
    }
}

package com.norletia.pro.search

import java.net.URLEncoder
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** Detects the language/script a query is typed in and converts it to the UI language (native
 *  transliteration for Roman input, plus auto-translation). Pure string logic + helper URLs; HTTP
 *  GETs go through the `get` function passed by the caller. */
object QueryTranslit {

    enum class Script { LATIN, DEVANAGARI, BENGALI, ARABIC, OTHER, NONE }

    /** Romanized-language word lists for Bangla/Hindi/Urdu detection in Latin text. */
    private val BN = setOf("ami","tumi","apni","amar","tomar","kemon","acho","achho","achen","bhalo","valo",
        "khabo","kheyecho","kothay","kotha","korbo","kori","kore","jabo","jai","ache","nei","na","ki","keno",
        "ekhon","kal","aj","aaj","bhai","dada","didi","khub","onek","boi","gaan","shob","sob","kichu","korcho",
        "dekhbo","bolo","bolchi","jano","chai","dao","niye","theke","hobe","hoy","holo","bangla","khabar","bari",
        "ta","er")
    private val HI = setOf("mujhe","mera","meri","mere","tum","tera","aap","hai","hain","ho","kya","kyu","kyun",
        "nahi","nahin","kaise","kaisa","kahan","chahiye","karna","karo","kar","raha","rahi","tha","thi","hum",
        "humko","acha","accha","achha","bahut","khana","pani","ghar","yaar","bhi","aur","ka","ki","ke","ko",
        "se","mein","main","gaana","dekhna","sasta","wala","wali","kitna","kab","abhi","kal","naya")
    private val UR = setOf("hain","nahi","kya","aap","mujhe","kyun","shukriya","janab","khuda","inshallah",
        "mashallah","zindagi","dil","mohabbat","ishq","bohat","bohot")

    /**
     * Ties go to the earlier branch, so Devanagari beats Bengali, Arabic and Latin. For example,
     * "ab कख" has two Latin and two Devanagari letters and counts as DEVANAGARI. Only ASCII
     * letters count as Latin; accented letters count as OTHER, and digits or punctuation count for
     * nothing.
     */
    fun script(s: String): Script {
        var lat = 0; var dev = 0; var ben = 0; var arb = 0; var oth = 0
        for (c in s) when {
            c.code in 0x61..0x7A || c.code in 0x41..0x5A -> lat++
            c.code in 0x0900..0x097F -> dev++
            c.code in 0x0980..0x09FF -> ben++
            c.code in 0x0600..0x06FF || c.code in 0x0750..0x077F -> arb++
            c.isLetter() -> oth++
        }
        return when (maxOf(lat, dev, ben, arb, oth)) {
            0 -> Script.NONE
            dev -> Script.DEVANAGARI
            ben -> Script.BENGALI
            arb -> Script.ARABIC
            lat -> Script.LATIN
            else -> Script.OTHER
        }
    }

    /** "bn" / "hi" / "ur" if a Latin query looks romanized in that language, else null. */
    fun romanGuess(s: String, target: String = ""): String? {
        if (script(s) != Script.LATIN) return null
        val words = s.lowercase(Locale.ROOT).split(Regex("[^a-z]+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return null
        // Each list is counted on its own; a word may count for several languages.
        val bn = words.count { it in BN }
        val hi = words.count { it in HI }
        // Words already in HI are skipped here, so a word shared by both lists is counted once on
        // the Hindi/Urdu side.
        val ur = words.count { it in UR && it !in HI }
        val top = maxOf(bn, hi + ur)
        // One hit is enough for a query of up to two words; longer queries need at least two hits.
        if (top == 0 || (top < 2 && words.size > 2)) return null
        val tb = base(target)
        // Bangla wins only when its count is strictly higher, so a tie goes to Hindi/Urdu. Urdu
        // needs ur >= hi/2+1 with integer division: hi=3, ur=2 gives Urdu, while hi=4, ur=2 gives
        // Hindi.
        return when { bn > hi + ur -> "bn"; tb == "ur" -> "ur"; ur > 0 && ur >= hi / 2 + 1 -> "ur"; else -> "hi" }
    }

    /**
     * "zh_TW" and "pt-BR" become "zh" and "pt".
     */
    fun base(code: String): String = code.lowercase(Locale.ROOT).replace('_', '-').substringBefore('-')

    data class Out(val text: String, val how: String) // how: translit | translate | translit+translate | translate-roman | empty

    private fun nonLatinTarget(t: String): Boolean = t in setOf(
        "hi","bn","ur","mr","ne","gu","pa","ta","te","kn","ml","or","as","sa","ar","fa",
        "ru","zh","ja","ko","th","el","he","iw","uk","si","my","am","ka")

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    // ---- URL builders + response parsers ----

    /** Google Input Tools: Roman → `lang` script, using the base language code. */
    fun inputToolsUrl(text: String, lang: String): String =
        "https://inputtools.google.com/request?text=${enc(text)}&itc=${base(lang)}-t-i0-und&num=1&cp=0&cs=1&ie=utf-8&oe=utf-8"

    fun parseInputTools(body: String?): String? = runCatching {
        val arr = JSONArray(body!!.trim())
        // This return leaves parseInputTools directly because runCatching is inline. The first
        // candidate of each segment is joined with spaces.
        if (arr.getString(0) != "SUCCESS") return null
        (0 until arr.getJSONArray(1).length()).joinToString(" ") {
            arr.getJSONArray(1).getJSONArray(it).getJSONArray(1).getString(0)
        }.trim().ifBlank { null }
    }.getOrNull()

    /** MyMemory translate URL. */
    fun myMemoryUrl(text: String, sl: String, tl: String): String =
        "https://api.mymemory.translated.net/get?q=${enc(text)}&langpair=${base(sl)}|$tl"

    fun parseMyMemory(body: String?, src: String): String? = runCatching {
        val j = JSONObject(body!!.trim())
        val t = j.getJSONObject("responseData").optString("translatedText").trim()
        val status = j.optInt("responseStatus", 200)
        // A missing responseStatus counts as 200. An echo of the source (ignoring case), a quota
        // warning or an INVALID text is treated as no translation.
        if (status != 200 || t.isBlank() || t.equals(src.trim(), true) ||
            t.startsWith("MYMEMORY WARNING", true) || t.contains("INVALID")
        ) null else t
    }.getOrNull()

    /** Google gtx candidate endpoints. */
    fun gtxUrls(text: String, sl: String, tl: String): List<String> = listOf(
        "https://clients5.google.com/translate_a/t?client=dict-chrome-ex&sl=$sl&tl=$tl&q=${enc(text)}",
        "https://translate.googleapis.com/translate_a/single?client=gtx&sl=$sl&tl=$tl&dt=t&q=${enc(text)}",
    )

    fun parseGoogle(body: String?): Pair<String, String?>? = runCatching {
        val r = body!!.trim(); val arr = JSONArray(r)
        val first = arr.opt(0)
        // Three shapes are accepted: a bare string with no second value, a [text, extra] pair, or
        // a list of segments joined with no separator, where the extra string is read from index 2
        // of the outer array.
        val pair = when {
            first is String -> Pair(first, null)
            first is JSONArray && first.opt(0) is String ->
                Pair(first.getString(0), first.optString(1).ifBlank { null })
            first is JSONArray && first.opt(0) is JSONArray -> {
                val full = (0 until first.length()).joinToString("") { first.getJSONArray(it).optString(0) }
                Pair(full, arr.optString(2).ifBlank { null })
            }
            else -> null
        }
        if (pair == null || pair.first.isBlank()) null else pair
    }.getOrNull()

    // ---- Network steps (injectable GET) ----

    private fun safe(get: (String) -> String?, url: String): String? = runCatching { get(url) }.getOrNull()

    fun translit(text: String, lang: String, get: (String) -> String?): String? = null

    fun translate(text: String, sl: String, tl: String, get: (String) -> String?): String? = null

    /** Full pipeline: romanized input in the target's own language is transliterated into its script;
     *  otherwise transliterate into the guessed language and translate, else translate from the guessed
     *  language; else auto-detect translate; else transliterate-only into the target script. */
    fun toLanguage(text: String, target: String, get: (String) -> String? = { NorletiaSearch.httpGet(it, 8000) }): Out? {
        val s = text.trim()
        // Blank input yields an "empty" result rather than null.
        if (s.isEmpty()) return Out(s, "empty")
        // The full code is sent as the target language, while the base code is used for all
        // comparisons.
        val code = NorletiaSearch.googleTranslateCode(target)
        val tb = base(code)
        val lead = romanGuess(s, tb)
        if (lead != null) {
            // Romanized text in the target's own language (Hindi and Urdu count as one): transliterate only.
            if (lead == tb || (tb == "ur" && lead == "hi") || (tb == "hi" && lead == "ur")) {
                val t1 = translit(s, tb, get)
                if (t1 != null) return Out(t1, "translit")
            }
            val target0 = translit(s, lead, get)
            if (target0 != null) {
                val t2 = translate(target0, lead, code, get)
                if (t2 != null) return Out(t2, "translit+translate")
            }
            // A translation that only echoes the input is ignored.
            val direct = translate(s, lead, code, get)?.takeIf { it.trim() != s }
            if (direct != null) return Out(direct, "translate-roman")
        }
        val auto = translate(s, "auto", code, get)
        // An echoed Latin result for a non-Latin target is rejected, so the transliteration below
        // can still run.
        if (auto != null && !(auto == s && script(s) == Script.LATIN && nonLatinTarget(tb))) {
            return Out(auto, "translate")
        }
        if (script(s) == Script.LATIN && nonLatinTarget(tb)) {
            translit(s, tb, get)?.let { return Out(it, "translit") }
        }
        return null
    }
}

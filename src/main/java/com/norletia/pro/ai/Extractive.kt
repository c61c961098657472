package com.norletia.pro.ai

import kotlin.math.sqrt

/**
 * On-device extractive text mining: sentence splitting, word-frequency summaries, key points,
 * and prices, dates and "label: value" facts with the phrase they stand in. No network, no model.
 */
object Extractive {

    private val STOP = setOf(
        "the", "and", "for", "are", "but", "not", "you", "all", "any", "can", "had", "her", "was", "one",
        "our", "out", "has", "his", "how", "its", "may", "new", "now", "old", "see", "two", "who", "did",
        "get", "him", "let", "put", "say", "she", "too", "use", "that", "with", "have", "this", "will",
        "your", "from", "they", "been", "were", "what", "when", "where", "which", "their", "there",
        "than", "then", "them", "these", "those", "into", "more", "most", "some", "such", "also", "only",
        "other", "about", "after", "before", "would", "could", "should", "just", "over", "very", "here",
        "each", "both", "being", "because", "while", "does", "like", "many", "much", "make",
    )

    private val SPLIT = Regex("(?<=[.!?])\\s+(?=[\\p{Lu}\\p{N}\"“'(\\[])|(?<=[。！？])|\\n+")
    private val WORD = Regex("[\\p{L}\\p{N}]+")

    private const val CURRENCY = "(?:[$€£¥₹₩₽₺₫฿]|US\\$|A\\$|C\\$|Rs\\.?|INR|USD|EUR|GBP|JPY|AUD|CAD)"
    private val PRICE = Regex(
        "$CURRENCY\\s?\\d[\\d,]*(?:\\.\\d{1,2})?(?:\\s?(?:k|K|million|bn|billion|lakh|crore))?" +
            "|\\d[\\d,]*(?:\\.\\d{1,2})?\\s?(?:USD|EUR|GBP|INR|JPY|dollars|euros|rupees|pounds)\\b"
    )
    private const val MONTHS = "(?:Jan(?:uary)?|Feb(?:ruary)?|Mar(?:ch)?|Apr(?:il)?|May|June?|July?|Aug(?:ust)?|" +
        "Sep(?:t(?:ember)?)?|Oct(?:ober)?|Nov(?:ember)?|Dec(?:ember)?)"
    private val DATE = Regex(
        "\\b\\d{4}-\\d{2}-\\d{2}\\b" +
            "|\\b\\d{1,2}[/.]\\d{1,2}[/.]\\d{2,4}\\b" +
            "|\\b$MONTHS\\.?\\s+\\d{1,2}(?:st|nd|rd|th)?,?\\s+\\d{4}\\b" +
            "|\\b\\d{1,2}(?:st|nd|rd|th)?\\s+$MONTHS\\.?,?\\s+\\d{4}\\b" +
            "|\\b$MONTHS\\.?\\s+\\d{4}\\b",
        RegexOption.IGNORE_CASE
    )
    private val FACT = Regex("^\\s*[-•*]?\\s*([\\p{L}][\\p{L}\\p{N} ()/&.'’-]{0,40}?)\\s*[:：\\t]\\s*(\\S.{0,159})$")

    /** The text split into trimmed sentences (and lines) of at least 20 characters, in order. */
    fun sentences(t: String): List<String> =
        t.split(SPLIT)
            .map { it.replace(Regex("\\s+"), " ").trim() }
            .filter { it.length >= 20 && WORD.findAll(it).count() >= 3 }
            .distinct()

    private fun words(s: String): List<String> =
        WORD.findAll(s.lowercase()).map { it.value }.filter { it.length > 2 && it !in STOP }.toList()

    /** Score every sentence by the frequency of its content words, boosted by [terms]. */
    private fun scored(sents: List<String>, terms: List<String>): List<Double> {
        val freq = HashMap<String, Int>()
        sents.forEach { s -> words(s).forEach { freq[it] = (freq[it] ?: 0) + 1 } }
        val top = (freq.values.maxOrNull() ?: 1).toDouble()
        val want = terms.map { it.lowercase() }.filter { it.isNotBlank() && it !in STOP }.toSet()
        return sents.mapIndexed { i, s ->
            val w = words(s)
            if (w.isEmpty()) return@mapIndexed 0.0
            val base = w.sumOf { (freq[it] ?: 0) / top } / sqrt(w.size.toDouble())
            val hits = want.count { term -> w.any { it.startsWith(term) } }
            // Earlier sentences weigh a little more, as a page usually opens with its point.
            base + hits * 2.0 + if (i < 3) 0.3 else 0.0
        }
    }

    /** The [n] sentences that best cover the text (and [terms], when given), in the order they appear. */
    fun summarize(t: String, n: Int, terms: List<String> = emptyList()): List<String> {
        val sents = sentences(t)
        if (sents.size <= n) return sents
        val score = scored(sents, terms)
        return sents.indices.sortedByDescending { score[it] }.take(n).sorted().map { sents[it] }
    }

    /**
     * Up to [n] distinct points: sentences carrying figures or strong cue words rank higher, and a
     * sentence that repeats most of the words of one already picked is skipped.
     */
    fun keyPoints(t: String, n: Int): List<String> {
        val sents = sentences(t).filter { it.length <= 300 }
        val base = scored(sents, emptyList())
        val cue = Regex("(?i)\\b(key|important|must|should|result|because|therefore|main|best|first|total|new|launch|announce)\\w*")
        val score = sents.mapIndexed { i, s ->
            base[i] + (if (s.any { it.isDigit() }) 0.8 else 0.0) + (if (cue.containsMatchIn(s)) 0.5 else 0.0)
        }
        val picked = ArrayList<Int>()
        for (i in sents.indices.sortedByDescending { score[it] }) {
            if (picked.size >= n) break
            val w = words(sents[i]).toSet()
            val repeat = picked.any { j ->
                val o = words(sents[j]).toSet()
                w.isNotEmpty() && w.intersect(o).size >= 0.6 * minOf(w.size, o.size)
            }
            if (!repeat) picked.add(i)
        }
        return picked.sorted().map { sents[it] }
    }

    /** Every match of [re] paired with the sentence (or line) it stands in, cut to 140 characters. */
    private fun withContext(t: String, re: Regex, max: Int): List<Pair<String, String>> {
        val out = LinkedHashMap<String, Pair<String, String>>()
        for (part in t.split(SPLIT)) {
            val phrase = part.replace(Regex("\\s+"), " ").trim()
            for (m in re.findAll(phrase)) {
                val v = m.value.trim()
                val ctx = if (phrase.length <= 140) phrase else {
                    val start = (m.range.first - 60).coerceAtLeast(0)
                    (if (start > 0) "…" else "") + phrase.substring(start, (start + 140).coerceAtMost(phrase.length)).trim() + "…"
                }
                out.putIfAbsent("$v|$ctx", v to ctx)
                if (out.size >= max) return out.values.toList()
            }
        }
        return out.values.toList()
    }

    /** Prices (currency sign or code with an amount) and where they stand. */
    fun prices(t: String, max: Int = 12): List<Pair<String, String>> = withContext(t, PRICE, max)

    /** Dates (ISO, numeric, or with a month name) and where they stand. */
    fun dates(t: String, max: Int = 12): List<Pair<String, String>> = withContext(t, DATE, max)

    /** "Label: value" facts found one per line, first value per label, at most 30. */
    fun table(t: String): List<Pair<String, String>> {
        val out = LinkedHashMap<String, String>()
        for (line in t.lines()) {
            if (line.contains("://")) continue
            val m = FACT.find(line) ?: continue
            val k = m.groupValues[1].trim()
            val v = m.groupValues[2].trim()
            if (k.isNotEmpty() && v.isNotEmpty()) out.putIfAbsent(k, v)
            if (out.size >= 30) break
        }
        return out.toList()
    }
}

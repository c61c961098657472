package com.norletia.pro.nextgen

import com.norletia.pro.ai.Extractive

/**
 * The on-device (Extractive) actions for the Ask sheet — Summarize, Key Points,
 * Make a Table, Ask (Q&A), Show Dates, Show Prices, Explain Terms. Pure text
 * ops over [Extractive].
 * Returns null for blank [text] or an unknown [action].
 */
object AskExtractive {

    fun run(action: String, text: String, question: String = ""): String? {
        // Blank text returns null for every action, so no extraction runs on an empty page.
        if (text.isBlank()) return null
        return when (action) {
            "summarize" -> Extractive.summarize(text, 5).joinToString("\n") { "• $it" }
            "keypoints" -> Extractive.keyPoints(text, 7).joinToString("\n") { "• $it" }
            "prices"    -> Extractive.prices(text)
                .joinToString("\n") { (c, ph) -> "• $c — $ph" }
                .ifBlank { "No prices found on this page." }
            "dates"     -> Extractive.dates(text)
                .joinToString("\n") { (d, ctx) -> "• $d — $ctx" }
                .ifBlank { "No dates found on this page." }
            "table"     -> Extractive.table(text)
                .joinToString("\n") { (k, v) -> "$k | $v" }
                .ifBlank { "No label: value facts found to tabulate." }
            "ask" -> {
                // Keeps question words longer than two characters; for example, "What is the fee?"
                // gives what, the, fee. These are passed to summarize.
                val q = question.lowercase().split(Regex("\\W+")).filter { it.length > 2 }
                Extractive.summarize(text, 4, q).joinToString("\n") { "• $it" }
            }
            "terms" -> Extractive.sentences(text)
                .filter { Regex("(?i)\\b(is a|is an|refers to|means|is defined as|is the)\\b").containsMatchIn(it) && it.length < 260 }
                .take(8).joinToString("\n") { "• $it" }.ifBlank { null }
            else -> null
        }
    }
}

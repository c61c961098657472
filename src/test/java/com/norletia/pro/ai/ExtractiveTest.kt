/*
 * Checks Extractive's text helpers on one fixed product paragraph: a term-weighted summary kept in
 * document order, extraction of prices, dates and "Key: value" rows, and key points that drop
 * repeats and short lines.
 */
package com.norletia.pro.ai

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ExtractiveTest {
    private val text = """
        The Aurora X2 laptop launches on March 3, 2025 in Europe and Asia.
        It costs $1,299 in the United States and €1,199 in Germany.
        The laptop has a 14 inch screen and weighs 1.2 kg.
        Reviewers praise the laptop battery, which lasts 18 hours.
        Weight: 1.2 kg
        Battery: 18 hours
    """.trimIndent()

    @Test fun summarizeKeepsDocumentOrderAndFavoursTerms() {
        val s = Extractive.summarize(text, 2, listOf("battery"))
        assertEquals(2, s.size)
        assertTrue(s.any { it.contains("battery") })
        // Comparing positions in the source text shows that the two picked sentences come back in
        // document order, not in score order.
        assertTrue(text.indexOf(s[0]) < text.indexOf(s[1]))
    }

    @Test fun pricesDatesAndTable() {
        assertEquals(listOf("$1,299", "€1,199"), Extractive.prices(text).map { it.first })
        assertEquals("March 3, 2025", Extractive.dates(text).single().first)
        // Only lines in "Key: value" form become pairs; the prose sentences stating the same facts
        // give none.
        assertEquals(listOf("Weight" to "1.2 kg", "Battery" to "18 hours"), Extractive.table(text))
    }

    @Test fun keyPointsSkipRepeatsAndShortLines() {
        // The appended sentence is a shortened repeat of the first one, and only one line with
        // that start survives.
        val k = Extractive.keyPoints(text + "\nThe Aurora X2 laptop launches on March 3, 2025 in Europe.", 5)
        assertEquals(1, k.count { it.startsWith("The Aurora X2 laptop launches") })
        // Lines such as the 14-character "Weight: 1.2 kg" fall under the 20-character floor and
        // are left out.
        assertTrue(k.none { it.length < 20 })
    }
}

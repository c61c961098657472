/*
 * Plain JVM tests of AskExtractive.run, which answers a named page action from raw page text. A
 * known action on usable text returns a string, while blank text or an unknown action name returns
 * null.
 */
package com.norletia.pro.nextgen

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AskExtractiveTest {
    private val page = "Tickets cost $25 for adults and go on sale on June 1, 2025. " +
        "The festival takes place in the old harbour every summer. Parking is free for visitors on weekends."

    @Test fun askChipsAnswerFromThePage() {
        assertTrue(AskExtractive.run("summarize", page)!!.startsWith("• "))
        assertEquals("• $25 — Tickets cost $25 for adults and go on sale on June 1, 2025.", AskExtractive.run("prices", page))
        assertTrue(AskExtractive.run("ask", page, "Is parking free?")!!.contains("Parking is free"))
    }

    @Test fun blankPageOrUnknownActionGivesNoAnswer() {
        assertNull(AskExtractive.run("summarize", " "))
        assertNull(AskExtractive.run("nope", page))
        // A known action that finds nothing to extract answers with a message instead of null,
        // unlike the two cases above.
        assertEquals("No label: value facts found to tabulate.", AskExtractive.run("table", page))
    }
}

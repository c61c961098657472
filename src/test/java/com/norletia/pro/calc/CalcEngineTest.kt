/*
 * Checks that CalcEngine applies operator precedence, returns null from tryFormat for bad input,
 * and that CalcHistory clears.
 */
package com.norletia.pro.calc

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CalcEngineTest {
    @Test fun evaluatesWithPrecedenceAndRejectsBadInput() {
        val e = CalcEngine()
        // 2 + 3×4 + 1000 gives 1014, so × binds tighter than + and the comma in 1,000 is read as a
        // thousands separator.
        assertEquals("1014", e.tryFormat("2+3×4+1,000"))
        assertEquals(14.0, e.evaluate("(1+1)*7"), 0.0)
        assertNull(e.tryFormat("1/0"))
        assertNull(e.tryFormat("2+"))
        CalcHistory.add("1+1 = 2"); CalcHistory.clear()
        assertEquals(0, CalcHistory.items.size)
    }
}

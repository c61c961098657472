/*
 * Runs analyzeSources over two search results inside runBlocking and reads its three state
 * outputs. One source states a battery figure, a price and a date, and the other states a
 * different battery figure. The test therefore expects a quote carrying its source URL, facts
 * starting with the price and the date, and one conflict on battery capacity.
 */
package com.norletia.pro.nextgen

import androidx.compose.runtime.mutableStateOf
import com.norletia.pro.search.engine.AResult
import com.norletia.pro.search.engine.CompareSources
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ResearchTest {
    /** Pro Research over the sources' results: quotes with their source, price/date facts, and a conflict
     *  where two sources give different figures. */
    @Test fun sourcesGiveQuotesFactsAndConflicts() = runBlocking {
        val res = listOf(
            AResult("alpha", "web", "Phone X review", "https://alpha.example/x",
                "The Phone X has a 5000 mAh battery and costs $499 at launch. It ships on March 3, 2025 in Europe."),
            AResult("beta", "web", "Phone X specs", "https://beta.example/x",
                "Phone X packs a 4500 mAh battery according to the retail box. Reviewers like the bright display panel."))
        val quotes = mutableStateOf<List<ResearchEngine.Quote>>(emptyList())
        val facts = mutableStateOf<List<ResearchEngine.Quote>>(emptyList())
        val conflicts = mutableStateOf<List<CompareSources.Conflict>>(emptyList())
        // analyzeSources returns a function that takes a coroutine scope, and it is invoked here
        // with runBlocking's scope.
        analyzeSources(res, "phone x battery", quotes, facts, conflicts).invoke(this)
        assertTrue(quotes.value.any { it.text.contains("5000 mAh") && it.url == "https://alpha.example/x" })
        assertTrue(facts.value.any { it.text.startsWith("$499") } && facts.value.any { it.text.startsWith("March 3, 2025") })
        // single() fails unless there is exactly one conflict, the one between 5000 and 4500 mAh.
        assertEquals("Battery (mAh)", conflicts.value.single().attribute)
    }
}

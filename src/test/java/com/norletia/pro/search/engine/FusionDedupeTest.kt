package com.norletia.pro.search.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FusionDedupeTest {
    private fun r(source: String, title: String, url: String) = AResult(source, "web", title, url)

    @Test
    fun sameLinkIsKeptOnceAndSameStoryNamesTheOtherSource() {
        val items = listOf(
            r("Wikipedia", "Solar eclipse of April 2024 over North America", "https://en.wikipedia.org/wiki/Eclipse"),
            r("Mojeek", "Solar eclipse of April 2024 over North America", "https://en.wikipedia.org/wiki/Eclipse/"),
            r("HN", "Solar eclipse of April 2024 crosses North America today", "https://news.example/eclipse"),
        )
        val unique = Dedupe.dedupe(items)
        assertEquals(1, unique.count { it.url.startsWith("https://en.wikipedia.org") })
        val fused = Fusion.fuse(unique)
        assertTrue(Fusion.alsoFrom(fused.first()).isNotEmpty())
    }
}

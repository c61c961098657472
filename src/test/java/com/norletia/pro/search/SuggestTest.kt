package com.norletia.pro.search

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class SuggestTest {
    /** Bookmarks and history come first, then the remote phrases that are new. */
    @Test fun localMatchesThenRemotePhrases() {
        val local = Suggest.local("ex", history = listOf("Example docs" to "https://docs.example/"),
            bookmarks = listOf("" to "https://example.com/"))
        assertEquals(listOf(Suggest.Kind.BOOKMARK, Suggest.Kind.HISTORY), local.map { it.kind })
        val remote = Suggest.parseGoogle("""["ex",["ex","example","https://example.com/"]]""")
        val merged = Suggest.merge("ex", local, remote)
        assertEquals(listOf("https://example.com/", "Example docs", "example"), merged.map { it.text })
        assertEquals(listOf("a b"), Suggest.parseDdg("""[{"phrase":"a b"}]"""))
    }
}

/*
 * Records searches with fixed timestamps and checks that PersonalSuggest stores them, ranks them
 * and offers them for an empty query. Incognito searches are expected to be neither stored nor
 * shown.
 */
package com.norletia.pro.search

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class PersonalSuggestTest {
    @Test
    fun pastSearchesAreStoredAndRankedButNeverInIncognito() {
        PersonalSuggest.init(RuntimeEnvironment.getApplication())
        PersonalSuggest.record("alpha", incognito = false, now = 1)
        PersonalSuggest.record("alpha", incognito = false, now = 2)
        PersonalSuggest.record("beta", incognito = false, now = 3)
        PersonalSuggest.record("secret", incognito = true, now = 4)
        PersonalSuggest.record("https://example.com", incognito = false, now = 5)
        val snap = PersonalSuggest.snapshot()
        // Only alpha and beta are expected: the incognito search and the URL-like text are left
        // out of the snapshot.
        assertEquals(2, snap.size)
        val rows = PersonalSuggest.emptyRows(incognito = false)
        // Alpha was recorded twice, so it has count 2 and is expected to lead the empty-query
        // rows.
        assertEquals(snap.first { it.count == 2 }.text, rows.first().text)
        assertTrue(PersonalSuggest.emptyRows(incognito = true).isEmpty())
    }
}

/*
 * Checks the defaults of AppPreferences, and that each write reads back through its flow or getter
 * on a fresh Robolectric application.
 */
package com.norletia.pro.data.prefs

import android.app.Application
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppPreferencesTest {
    @Test fun writesAreReadBack() = runBlocking {
        val prefs = AppPreferences(RuntimeEnvironment.getApplication())
        // Before any write, the default search engine is google and ad blocking is on.
        assertEquals("google", prefs.searchEngineId.first())
        assertTrue(prefs.adBlock.first())
        prefs.setSearchEngine("duckduckgo")
        prefs.putString(AppPreferences.K.DOWNLOADS, "[1]")
        prefs.setSafePinHash("h", "s")
        assertEquals("duckduckgo", prefs.searchEngineId.first())
        assertEquals("[1]", prefs.getString(AppPreferences.K.DOWNLOADS))
        // A key that was never written comes back as an empty string.
        assertEquals("", prefs.getStringOrNull("absent"))
        // The two values given to setSafePinHash come back as a pair in the same order, and after
        // that hasSafePin is true.
        assertEquals("h" to "s", prefs.getSafePinCredentials())
        assertTrue(prefs.hasSafePin())
    }
}

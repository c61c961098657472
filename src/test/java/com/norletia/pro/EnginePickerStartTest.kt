package com.norletia.pro

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EnginePickerStartTest {
    /** The 🔍 on the home search bar opens the engine picker; the pick shows on the bar and takes the next query. */
    @Test fun enginePickerFromTheHomeBar() {
        val app = FromStart().home()
        app.tap("🔍")
        app.tap("🔍, Bing")
        if (app.find("Select") != null) app.tap("Select")
        assertEquals("bing", app.vm.state.value.searchEngineId)
        assertTrue(app.find("Bing") != null && app.find("Google") == null)
        app.go("red fox")
        assertEquals("https://www.bing.com/search?q=red+fox", app.vm.state.value.tab.url)
    }
}

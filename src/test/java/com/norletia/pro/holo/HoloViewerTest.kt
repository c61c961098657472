/*
 * Tests refuseReason, which returns null when a tap may open the viewer and a short reason string
 * otherwise.
 */
package com.norletia.pro.holo

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HoloViewerTest {
    @Test
    fun aTapOpensOnlyOnTheActiveTabsPageWithAnImageSource() {
        // Fixes the first three arguments at false, false and 0 and varies only inPip, home,
        // active and src.
        fun r(inPip: Boolean = false, home: Boolean = false, active: Boolean = true, src: String = "https://x/i.jpg") =
            HoloViewer.refuseReason(false, false, 0L, inPip, home, false, active, src)
        assertNull(r())
        assertNull(r(src = "data:image/png;base64,AA"))
        assertEquals("floating window", r(inPip = true))
        assertEquals("home screen", r(home = true))
        assertEquals("background tab", r(active = false))
        assertEquals("unsupported src", r(src = "blob:x"))
        // With the second flag true and 500 as the third argument, the reason is viewer opening.
        assertEquals("viewer opening", HoloViewer.refuseReason(false, true, 500L, false, false, false, true, "https://x"))
    }
}

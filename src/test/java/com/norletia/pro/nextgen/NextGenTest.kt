/*
 * Checks NextGen's stored settings and its panel router. The first test writes raw values into the
 * "norletia_nextgen" preferences before init, so init must read them back. It then writes through
 * updateWeather and updateQuick and reads the same file. The second test opens and closes a panel
 * and checks that turning app-like mode off clears AppChrome.scrollHidden.
 */
package com.norletia.pro.nextgen

import android.app.Application
import android.content.Context
import com.norletia.pro.browser.AppChrome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NextGenTest {
    /** Home settings written through NextGen come back from its store on the next start. */
    @Test fun homeSettingsSurviveRestart() {
        val ctx: Context = RuntimeEnvironment.getApplication()
        // commit writes synchronously, so the values are already stored when init reads them;
        // quickHidden holds a single name here.
        ctx.getSharedPreferences("norletia_nextgen", Context.MODE_PRIVATE).edit()
            .putBoolean("clock24", true).putString("quickHidden", "CAST").commit()
        NextGen.init(ctx)
        assertTrue(NextGen.clock24)
        assertEquals(setOf("CAST"), NextGen.quickHidden)
        NextGen.updateWeather(true, "Paris|48.85|2.35|||FR")
        NextGen.updateQuick(listOf(QuickAction.MIRROR, QuickAction.SEARCH), emptySet())
        val p = ctx.getSharedPreferences("norletia_nextgen", Context.MODE_PRIVATE)
        assertTrue(p.getBoolean("weather", false))
        // The order is stored as enum names joined by commas, in list order.
        assertEquals("MIRROR,SEARCH", p.getString("quickOrder", null))
        // MIRROR comes first because it heads the saved order and the hidden set is empty.
        assertEquals(QuickAction.MIRROR, QuickAction.ordered(NextGen.quickOrder, NextGen.quickHidden).first())
    }

    /** Panels open through the router; turning app-like mode off brings scrolled-away bars back. */
    @Test fun routerAndAppLikeSwitch() {
        NextGen.open(NextGen.Panel.CALCULATOR)
        assertEquals(NextGen.Panel.CALCULATOR, NextGen.panel)
        NextGen.close()
        assertEquals(NextGen.Panel.NONE, NextGen.panel)
        AppChrome.scrollHidden = true
        NextGen.updateAppLike(false)
        assertFalse(AppChrome.scrollHidden)
        // Switches app-like mode back on after the check, since NextGen is shared by every test in
        // the process.
        NextGen.updateAppLike(true)
    }
}

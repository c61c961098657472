package com.norletia.pro.keyboard

import com.norletia.pro.FromStart
import androidx.compose.ui.semantics.SemanticsActions
import com.norletia.pro.browser.toggleMenu
import com.norletia.pro.ui.sheets.windowSemanticsNodes
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NxtKbRetapTest {
    /** Taps the start screen's address bar, the first field of the windows. */
    private fun FromStart.tapBar() { windowSemanticsNodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.OnClick].action!!(); settle() }

    /** With the NxT keyboard on, the address bar keeps its focus while the menu's search takes the keys; tapped
     *  again once the menu is closed, it gets them back (Compose asks LocalSoftwareKeyboardController to show). */
    @Test fun reTappedAddressBarGetsTheKeysBack() {
        val ctx = RuntimeEnvironment.getApplication()
        ctx.getSharedPreferences("norletia_kb", 0).edit().putBoolean("on", true).commit()
        NxtKb.load(ctx)
        val app = FromStart().home()
        app.tapBar()
        val bar = NxtKb.target
        app.tap("Menu"); app.tap("menu_search_field")
        assertTrue(bar is NxtKb.Target.App && NxtKb.target !== bar)
        app.vm.toggleMenu(false); app.settle()
        app.tapBar()
        assertTrue(NxtKb.target === bar && NxtKb.visible)
    }
}

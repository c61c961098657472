package com.norletia.pro.settings

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshots.Snapshot
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.datasaver.DataSaver
import com.norletia.pro.datasaver.DataSaverMode
import com.norletia.pro.net.SecureDns
import com.norletia.pro.ui.theme.WorldStyles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsScreenTest {
    private val act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val vm = BrowserViewModel(act.application).also { idle() }
    private fun idle() { Snapshot.sendApplyNotifications(); shadowOf(Looper.getMainLooper()).idle() }

    /** Settings hub: a switch reaches the browser state, a Data Saver chip sets the mode, a Tools row opens its screen. */
    @Test fun settingsHubRowsTakeEffect() {
        var translator = false
        act.setContent { val s by vm.state.collectAsState(); SettingsScreen(s, vm, {}, {}, {}, onOpenTranslator = { translator = true }) }
        idle()
        val root = act.window.decorView
        UiProbe.tapAfter(root, "Desktop site mode")
        assertTrue(vm.state.value.desktopMode)
        UiProbe.click(root, "Extreme")
        assertEquals(DataSaverMode.EXTREME, DataSaver.mode)
        UiProbe.click(root, "Translator")
        assertTrue(translator)
    }

    /** Secure DNS: each provider's chip makes names resolve through its DoH service (stubs) from the stand-in host list. */
    @Test fun secureDnsProvidersResolveNames() {
        act.setContent { val s by vm.state.collectAsState(); SettingsScreen(s, vm, {}, {}, {}, onOpenTranslator = {}) }
        idle()
        val stub = java.net.InetAddress.getByName("api.open-meteo.com")
        try {
            for (mode in listOf(SecureDns.Mode.GOOGLE, SecureDns.Mode.QUAD9, SecureDns.Mode.CLOUDFLARE)) {
                UiProbe.click(act.window.decorView, mode.label)
                assertEquals(mode, SecureDns.mode)
                // The blank IPv4 pattern takes no A answer, so the name comes from its AAAA answer.
                assertEquals(listOf(stub), SecureDns.resolve("api.open-meteo.com"))
            }
            assertTrue(SecureDns.resolve("unlisted.example").isEmpty())
        } finally { SecureDns.set(act, SecureDns.Mode.CLOUDFLARE) }
    }

    /** World styles: while Data Saver is on a pick is refused; with it off the style and its palette are taken. */
    @Test fun worldStylePickFollowsDataSaver() {
        var palette: String? = null
        DataSaver.applyToBrowser(act)
        DataSaver.changeMode(DataSaverMode.SMART)
        act.setContent { WorldStyleGallery(onPickPalette = { palette = it }, onDismiss = {}) }
        idle()
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        UiProbe.click(dialog, "Ocean")
        assertNull(WorldStyles.active)
        DataSaver.changeMode(DataSaverMode.OFF)
        UiProbe.click(dialog, "Ocean")
        assertEquals("ocean", WorldStyles.active?.id)
        assertEquals("ws_ocean", palette)
    }
}

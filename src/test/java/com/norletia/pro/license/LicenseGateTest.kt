package com.norletia.pro.license

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.norletia.pro.settings.UiProbe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LicenseGateTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()
    private val day = 24 * 60 * 60_000L
    private fun prefs() = ctx.getSharedPreferences("nxt_license", 0)

    @Before fun fresh() { prefs().edit().clear().commit(); Licensing.onPlaySub(ctx, false, "") }

    /** Texts and test tags the Compose roots under [root] show. */
    private fun shown(root: View): List<String> {
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (v is ViewRootForTest) v.semanticsOwner.getAllSemanticsNodes(true).forEach { n ->
                n.config.getOrNull(SemanticsProperties.TestTag)?.let { out += it }
                n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    /** The gate over a fresh activity; the verdict is taken first, as on resume. */
    private fun gate(): List<String> {
        val act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        Licensing.start(act)
        act.setContent { LicenseGate() }
        return shown(act.window.decorView)
    }

    @Test
    fun gateFollowsFreePeriodExpiryAndBlock() {
        // First start on this device: the free period runs, nothing covers the app.
        assertFalse("license_gate" in gate())
        assertEquals(Licensing.State(true, Licensing.Kind.TRIAL, 28), Licensing.state)

        // 29 days later, checked online yesterday: the free period has ended.
        val now = System.currentTimeMillis()
        prefs().edit().putLong("firstRun", now - 29 * day).putLong("checkedAt", now - day).commit()
        val expired = gate()
        assertTrue("license_gate" in expired && "Your free period has ended" in expired && "sub_monthly" in expired)

        // No successful online check for more than 3 days: Retry, however much free time is left.
        prefs().edit().putLong("firstRun", now - 4 * day).remove("checkedAt").commit()
        assertTrue("Retry" in gate())

        // An admin block outranks everything.
        prefs().edit().putLong("checkedAt", now).putBoolean("blocked", true).commit()
        assertTrue("NxT PrO is not available on this device" in gate())
    }

    /** Settings › Subscription: the plan and coffee buttons reach Play Billing, whose answer (no Play store here) is shown; the free period runs on. */
    @Test
    fun subscriptionButtonsReachBilling() {
        val act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val vm = com.norletia.pro.browser.BrowserViewModel(act.application)
        Licensing.start(act)
        act.setContent { val s by vm.state.collectAsState(); com.norletia.pro.settings.SettingsScreen(s, vm, {}, {}, {}) }
        shown(act.window.decorView)
        UiProbe.click(act.window.decorView, "Subscription · 28 days left")
        shown(act.window.decorView)
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        try {
            for (button in listOf("Subscribe Monthly · ₹12/month", "☕ Buy me a coffee · ₹49")) {
                Billing.message = null
                UiProbe.click(dialog, button)
                assertTrue(button, "Google Play Billing isn't available right now. Install NxT PrO from Google Play and try again." in shown(dialog))
            }
            assertEquals(Licensing.Kind.TRIAL, Licensing.state.kind)
        } finally { Billing.message = null }
    }

    @Test
    fun clockSetBackGainsNoDays() {
        val now = System.currentTimeMillis()
        prefs().edit().putLong("firstRun", now - 29 * day).putLong("checkedAt", now - day).commit()
        assertEquals(Licensing.Kind.EXPIRED, Licensing.decide(ctx, now).kind)
        assertEquals(Licensing.Kind.EXPIRED, Licensing.decide(ctx, now - 10 * day).kind)
    }

    @Test
    fun billingStandInLeavesGateInForceUntilATestPays() {
        val now = System.currentTimeMillis()
        prefs().edit().putLong("firstRun", now - 40 * day).putLong("checkedAt", now).commit()
        // Restore through the billing stand-in: no Play store, so nothing is owned.
        Billing.restore()
        assertTrue("license_gate" in gate())
        assertFalse(Licensing.state.allowed)

        // Test-only: Play reports an active yearly subscription through Billing's own listener.
        val paid = Purchase("""{"orderId":"GPA.1","packageName":"${ctx.packageName}","productIds":["nxtpro_yearly"],""" +
            """"purchaseTime":$now,"purchaseState":1,"purchaseToken":"t","acknowledged":true}""", "sig")
        val listener = Billing::class.java.getDeclaredField("listener").apply { isAccessible = true }.get(Billing) as PurchasesUpdatedListener
        listener.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), listOf(paid))
        assertEquals(Licensing.Kind.SUBSCRIBED, Licensing.state.kind)
        assertFalse("license_gate" in gate())

        // Settings' subscription dialog names the plan.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { SubscriptionDialog {} }
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        assertTrue("Subscribed · Yearly" in shown(dialog))
        // Its usage-statistics switch: off drops the day's counts and stops counting.
        Usage.hit(ctx, "Tor tab")
        UiProbe.toggle(dialog)
        Usage.hit(ctx, "Tor tab")
        assertFalse(Usage.enabled(ctx) || ctx.getSharedPreferences("nxt_usage", 0).contains("counts"))
    }
}

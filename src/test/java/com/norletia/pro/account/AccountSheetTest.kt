package com.norletia.pro.account

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountSheetTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()

    @Test
    fun signedOutSheetOffersGoogleSignInAndUpdateNews() {
        val act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        act.setContent { AccountSheet(onDismiss = {}, onSync = {}) }
        shadowOf(Looper.getMainLooper()).idle()
        val shown = mutableListOf<String>()
        fun walk(v: View) {
            if (v is ViewRootForTest) v.semanticsOwner.getAllSemanticsNodes(true).forEach { n ->
                n.config.getOrNull(SemanticsProperties.TestTag)?.let { shown += it }
                n.config.getOrNull(SemanticsProperties.Text)?.forEach { shown += it.text }
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(ShadowDialog.getLatestDialog().window!!.decorView)
        assertTrue("account_google" in shown && "account_update_push" in shown && "Restore purchase" in shown)
        // Signed out (or anonymous): the home button shows "Sign in", not initials.
        assertNull(loadInitials(ctx))
        assertEquals("AL", accountInitials("  ada  lovelace byron", null))
    }
}

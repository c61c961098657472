/*
 * Drives the account sheet composable inside a plain ComponentActivity and checks it only through
 * the texts and test tags it exposes: the signed-out sheet, the email form's sign-up, failed and
 * good sign-in, sign-out and reset, and an already created email account's resend, refresh,
 * refused delete and sign-out. The sheet is shown as a dialog, so each test takes the latest
 * dialog's decor view as the root and walks its view tree for Compose semantics. Every reading
 * idles the main looper first, so the state left by the last tap or typed text is what gets read.
 * until polls such readings, and io runs suspend account calls on the IO dispatcher while the
 * looper keeps turning. Saved initials are checked with loadInitials after each account change.
 */
package com.norletia.pro.account

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.norletia.pro.settings.UiProbe
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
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

    /** Texts and test tags under [root], after the main looper has run. */
    private fun shown(root: View): List<String> {
        // Idling before the walk lets pending recompositions from the last action land; without it
        // the reading can show the previous state.
        shadowOf(Looper.getMainLooper()).idle()
        val shown = mutableListOf<String>()
        fun walk(v: View) {
            // The true argument reads the merged tree, so a clickable row's child texts arrive as
            // one node's Text list, and the forEach below adds each entry separately.
            if (v is ViewRootForTest) v.semanticsOwner.getAllSemanticsNodes(true).forEach { n ->
                n.config.getOrNull(SemanticsProperties.TestTag)?.let { shown += it }
                n.config.getOrNull(SemanticsProperties.Text)?.forEach { shown += it.text }
            }
            // The recursion goes through every child, so Compose roots nested anywhere under the
            // decor view are found.
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return shown
    }

    /** Waits (running the main looper) until [root] shows [text]. */
    private fun until(root: View, text: String): List<String> {
        // Up to 1000 rounds with a 10 ms sleep each. The reading that contained text is returned,
        // so callers can check other entries shown in that same state.
        repeat(1000) { val s = shown(root); if (text in s) return s; Thread.sleep(10) }
        // The message carries a fresh reading, showing which state the sheet did reach.
        error("no '$text' in ${shown(root)}")
    }

    /** Runs a suspend call off the main thread while the main looper keeps turning. */
    private fun <T> io(block: suspend () -> T): T {
        // The call runs on the IO dispatcher so that the test thread stays free to pump the main
        // looper below.
        val d = CoroutineScope(Dispatchers.IO).async { block() }
        // Idling on each round runs anything the call posts to the main looper while it is still
        // pending.
        while (!d.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        // The deferred has already completed here, so runBlocking only unwraps its value or
        // rethrows its exception.
        return runBlocking { d.await() }
    }

    @Test
    fun signedOutSheetOffersGoogleSignInAndUpdateNews() {
        val act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        act.setContent { AccountSheet(onDismiss = {}, onSync = {}) }
        // The sheet's nodes live under the latest dialog's window, not the activity's, so that
        // decor view is the root.
        val shown = shown(ShadowDialog.getLatestDialog().window!!.decorView)
        assertTrue("account_google" in shown && "account_update_push" in shown && "Restore purchase" in shown)
        // Signed out (or anonymous): the home button shows "Sign in", not initials.
        assertNull(loadInitials(ctx))
        // Leading and doubled spaces are ignored, and only the first two words give initials,
        // upper-cased.
        assertEquals("AL", accountInitials("  ada  lovelace byron", null))
    }

    /** Types [text] into the field tagged [tag]. */
    private fun type(root: View, tag: String, text: String) {
        // SetText replaces the field's whole content through its semantics action, as a user edit
        // would; idling afterwards lets the change recompose before the next lookup.
        field(root, tag).config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The same tree walk as shown, but it keeps the nodes; first throws when no node carries the
     * tag, which ends the test.
     */
    private fun field(root: View, tag: String): SemanticsNode {
        shadowOf(Looper.getMainLooper()).idle()
        val out = mutableListOf<SemanticsNode>()
        fun walk(v: View) {
            if (v is ViewRootForTest) out += v.semanticsOwner.getAllSemanticsNodes(true)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out.first { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
    }

    /** The sheet's email form (sign-in stand-in): sign up, sign out, a wrong password, sign in, a password reset. */
    @Test
    fun emailFormSignsUpSignsInAndResets() {
        val act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        act.setContent { AccountSheet(onDismiss = {}, onSync = {}) }
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        UiProbe.click(sheet, "Sign up")
        type(sheet, "account_name", "Grace Hopper")
        type(sheet, "account_email", "grace@example.com")
        // With the password empty the sign-in library refuses the call.
        UiProbe.click(sheet, "Create account")
        // The failure text must appear before the password is filled in, so the next attempt
        // starts from that refused state.
        until(sheet, "That didn't work — please try again.")
        type(sheet, "account_pass", "cobol-59")
        UiProbe.click(sheet, "Create account")
        // The reading that shows the success text also shows the unverified badge.
        assertTrue("Email not verified" in until(sheet, "Account created — open the link in the email to verify it"))
        // The initials come from the name typed at sign-up.
        assertEquals("GH", loadInitials(ctx))
        UiProbe.click(sheet, "Sign out")
        until(sheet, "Signed out")

        UiProbe.click(sheet, "Log in")
        type(sheet, "account_pass", "cobol-60")
        UiProbe.click(sheet, "Log in with email")
        // The password differs from the one set at sign-up, so the sign-in is refused with this
        // message.
        until(sheet, "Wrong email or password.")
        type(sheet, "account_pass", "cobol-59")
        UiProbe.click(sheet, "Log in with email")
        // A good sign-in shows the account's display name in the same reading as the status.
        assertTrue("Grace Hopper" in until(sheet, "Signed in"))
        UiProbe.click(sheet, "Sign out")
        until(sheet, "Signed out")
        UiProbe.click(sheet, "Forgot password?")
        until(sheet, "Password reset email sent")
        // Sign-out clears the saved initials, so the home button falls back to "Sign in".
        assertNull(loadInitials(ctx))
    }

    /** An email account (sign-in stand-in): verification mail and refresh (stand-in), delete refused by the cloud stand-in, sign out. */
    @Test
    fun emailAccountVerifiesThenSignsOut() {
        // The account is created before the sheet exists, so the sheet opens already signed in.
        io { NorletiaFirebase.signUp(ctx, "ada@example.com", "secret-1", "Ada Lovelace") }
        assertEquals("AL", loadInitials(ctx))
        val act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        act.setContent { AccountSheet(onDismiss = {}, onSync = {}) }
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        assertTrue("Email not verified" in until(sheet, "ada@example.com"))
        UiProbe.click(sheet, "Resend")
        until(sheet, "Verification email sent")
        // The mail is not opened here, so the refresh still finds the address unverified.
        UiProbe.click(sheet, "I've verified — refresh")
        until(sheet, "Still not verified")

        UiProbe.click(sheet, "Delete account")
        // Delete asks for confirmation in a second dialog, which is now the latest one; the saved
        // sheet root still reads the outcome.
        UiProbe.click(ShadowDialog.getLatestDialog().window!!.decorView, "Delete")
        // When the cloud copy can't be deleted, the account stays signed in: the sign-out tag is
        // still shown next to the error.
        assertTrue("account_signout" in until(sheet, "Couldn't delete the cloud copy — try again."))

        UiProbe.click(sheet, "Sign out")
        // Once signed out, the sheet offers the sign-in option again.
        assertTrue("account_google" in until(sheet, "Signed out"))
        assertNull(loadInitials(ctx))
    }
}

/*
 * Tests the pro tools: ProToolsCore's password, QR and clipboard-link helpers, the QuickNotes
 * list, and the page tools on the browser view model. The page tools emit a WebCommand or set a
 * state flag for the live page to act on.
 */
package com.norletia.pro.tools

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.WebCommand
import com.norletia.pro.browser.exportLivePageToPdf
import com.norletia.pro.browser.readPagePlain
import com.norletia.pro.browser.reflowPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProToolsTest {
    @Test fun passwordQrLinksNotes() {
        val ctx = RuntimeEnvironment.getApplication()
        val pw = ProToolsCore.password(20, upper = true, digits = true, symbols = false)
        assertEquals(20, pw.length)
        // With no symbols, every character is a letter or a digit, and both an upper-case letter
        // and a digit appear.
        assertTrue(pw.any { it.isUpperCase() } && pw.any { it.isDigit() } && pw.all { it.isLetterOrDigit() })
        assertNotNull(ProToolsCore.qr("https://a.example/", 64))
        (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("t", "see https://a.example/x, and http://b.example."))
        assertEquals(listOf("https://a.example/x", "http://b.example"), ProToolsCore.links(ctx))
        QuickNotes.add(ctx, "one"); QuickNotes.add(ctx, "two"); QuickNotes.add(ctx, " ")
        // The blank note is not kept, and the newest note comes first.
        assertEquals(listOf("two", "one"), QuickNotes.load(ctx))
        // Index 0 is the newest note, "two".
        QuickNotes.remove(ctx, 0)
        assertEquals(listOf("one"), QuickNotes.load(ctx))
    }

    /** The panel's page tab: read aloud asks the page for its text, tidy runs the reader script, PDF waits for the page. */
    @Test fun pageToolsRunOnTheLivePage() {
        val vm = BrowserViewModel(RuntimeEnvironment.getApplication())
        vm.readPagePlain()
        // The script falls back to an empty string when the page has no body, and returnResult is
        // set.
        assertEquals(WebCommand.EvaluateJs("(document.body && document.body.innerText) || ''", returnResult = true), vm.webCmd.value)
        vm.reflowPage()
        assertEquals(ProToolsCore.READER_JS, (vm.webCmd.value as WebCommand.EvaluateJs).script)
        vm.exportLivePageToPdf()
        assertTrue(vm.state.value.pendingPrint)
    }
}

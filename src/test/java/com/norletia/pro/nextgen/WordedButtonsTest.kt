/*
 * Uses the FromStart harness to open a page, long-press a link through the WebView shadow, and
 * check the link menu's buttons by their words. Copy link must close the menu and put the link
 * target on the clipboard. With ask-before-download on, an enqueued download shows a confirm
 * dialog. Cancel must then clear the pending download and leave the downloads list unchanged, and
 * the setting is turned back off in finally.
 */
package com.norletia.pro.nextgen

import android.content.ClipboardManager
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.norletia.pro.FromStart
import com.norletia.pro.downloads.DownloadPrompt
import com.norletia.pro.downloads.NorletiaDownloads
import com.norletia.pro.ui.sheets.windowSemanticsNodes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class WordedButtonsTest {
    /** A long-pressed link's menu names its actions and Copy link copies it; the "Ask before downloading" dialog names its two, and Cancel drops the download. */
    @Test fun linkMenuAndDownloadAskButtonsSayWhatTheyDo() {
        val app = FromStart().home()
        app.go("https://a.example/")
        val wv = app.page()
        // The hit-test result makes the long press look as if it landed on an anchor with that
        // target.
        shadowOf(wv).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://a.example/next"))
        shadowOf(wv).onLongClickListener.onLongClick(wv); app.settle()
        for (w in listOf("Close", "Open in new tab", "Copy link", "Share", "Download")) assertNotNull(w, app.find(w))
        app.tap("Copy link")
        assertNull(DownloadPrompt.linkMenu)
        assertEquals("https://a.example/next", app.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())

        // A snapshot of the downloads list taken before enqueueing, so the test can check that
        // Cancel added nothing.
        val before = NorletiaDownloads.items.value
        NextGen.updateAskBeforeDownload(true)
        try {
            // With asking on, enqueue brings up the dialog, and settle lets it appear before the
            // buttons are counted.
            NorletiaDownloads.enqueue(app.activity, "https://a.example/f.bin", "asked", "bin", "application/octet-stream", "direct", null, null)
            app.settle()
            // The title and the confirm button.
            assertEquals(2, windowSemanticsNodes().count { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() == "Download" })
            app.tap("Cancel")
            assertNull(NextGen.pendingDownload)
            assertEquals(before, NorletiaDownloads.items.value)
        } finally { NextGen.updateAskBeforeDownload(false) }
    }
}

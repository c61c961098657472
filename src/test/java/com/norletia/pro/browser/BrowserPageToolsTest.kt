/*
 * Drives BrowserViewModel's page tools through the save prompt, the offline save and the image
 * menu. Each outcome is checked in the shared holders DownloadPrompt and SavedPages, or in the
 * system clipboard. Work that runs off the main thread is awaited by waitFor, which alternates
 * idling the Robolectric main looper with short sleeps. A local HTTP server serves the image, so
 * the copy path fetches real bytes.
 */
package com.norletia.pro.browser

import android.app.Application
import android.content.ClipboardManager
import android.os.Looper
import com.norletia.pro.downloads.DownloadPrompt
import com.norletia.pro.saved.SavedPages
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BrowserPageToolsTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    private fun vm() = BrowserViewModel(app).also { shadowOf(Looper.getMainLooper()).idle() }

    // Work that hops to Dispatchers.IO and back to the main looper.
    private fun waitFor(cond: () -> Boolean) {
        // Up to 250 rounds of 20 ms give about five seconds before the wait fails.
        repeat(250) { shadowOf(Looper.getMainLooper()).idle(); if (cond()) return; Thread.sleep(20) }
        throw AssertionError("timed out")
    }

    /**
     * The option's localPath names the file the download path wrote; reading it back checks the
     * decoded content.
     */
    private fun localFile(o: DownloadPrompt.Option) = File(o.localPath).readText()

    @Test
    fun pageDownloadsOpenTheSavePrompt() {
        val vm = vm()
        // Clearing the prompt first means the waitFor below can only be satisfied by this
        // request's prompt.
        DownloadPrompt.current = null
        // data: link: decoded into a local file.
        vm.onPageDownloadRequest("data:text/plain;base64,SGVsbG8=", null, null, "text/plain", 5, "https://a.test/")
        waitFor { DownloadPrompt.current != null }
        assertEquals("Hello", localFile(DownloadPrompt.current!!.options.single()))
        // blob: link: the page is asked to read it, its chunks make the file.
        DownloadPrompt.current = null
        vm.onPageDownloadRequest("blob:https://a.test/1", null, "attachment; filename=\"r.txt\"", null, -1, "https://a.test/")
        // The blob path answers with a script for the page. Its T variable carries the token that
        // the chunk callbacks must echo back.
        val js = (vm.webCmd.value as WebCommand.EvaluateJs).script
        val token = Regex("var T=\"([^\"]+)\"").find(js)!!.groupValues[1]
        // Chunks arrive in index order 0 then 1. The true flag marks the last one, after which the
        // prompt appears with the joined content.
        vm.onBlobChunk(token, 0, "SGVs", false, "text/plain")
        vm.onBlobChunk(token, 1, "bG8h", true, "text/plain")
        waitFor { DownloadPrompt.current != null }
        assertEquals("Hello!", localFile(DownloadPrompt.current!!.options.single()))
        // A plain URL is offered as it is.
        vm.onPageDownloadRequest("https://a.test/f.zip", "UA", null, "application/zip", 10, "https://a.test/")
        // No wait is needed here, because the plain URL reaches the prompt as soon as the call
        // returns.
        assertEquals("https://a.test/f.zip", DownloadPrompt.current!!.options.single().url)
    }

    @Test
    fun savePageOfflineJoinsTheSavedPages() {
        val vm = vm()
        vm.savePageOffline()
        // savePageOffline only issues a command. The id and path in it are what onWebArchiveSaved
        // must be given back.
        val cmd = vm.webCmd.value as WebCommand.SaveWebArchive
        File(cmd.path).writeText("MIME-Version: 1.0")   // what WebView.saveWebArchive writes
        vm.onWebArchiveSaved(cmd.id, cmd.path, cmd.path, "Page", "https://a.test/p", null)
        waitFor { SavedPages.pages.value.any { it.id == cmd.id } }
        assertEquals("https://a.test/p", SavedPages.pages.value.first { it.id == cmd.id }.url)
    }

    @Test
    fun imageLongPressMenuCopiesTheServedImage() {
        val png = android.util.Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==", 0)
        // Port 0 lets the system pick a free port, which is read back through server.address
        // below.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/i.png") { ex ->
                ex.responseHeaders.add("Content-Type", "image/png")
                ex.sendResponseHeaders(200, png.size.toLong()); ex.responseBody.use { it.write(png) }
            }
            start()
        }
        try {
            val vm = vm()
            val url = "http://127.0.0.1:${server.address.port}/i.png"
            vm.onImageLongPress(vm.activeTabId, url, "https://a.test/")
            assertEquals(url, vm.state.value.imageMenu?.imageUrl)
            val cm = app.getSystemService(ClipboardManager::class.java)!!
            vm.onImageCopy()
            vm.closeImageMenu()
            // The copy finishes off the main thread, so the test waits for a clip holding a URI
            // before checking its .png ending.
            waitFor { cm.primaryClip?.getItemAt(0)?.uri != null }
            assertTrue(cm.primaryClip!!.getItemAt(0).uri.toString().endsWith(".png"))
        } finally {
            // Stopping with delay 0 frees the port even when an assertion above fails.
            server.stop(0)
        }
    }
}

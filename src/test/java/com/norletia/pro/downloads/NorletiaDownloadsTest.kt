/*
 * Runs NorletiaDownloads against a local HttpServer that is rebuilt before each test. The server
 * offers a 150,000-byte file with Range support, a 404 path and the EICAR test string. Tests
 * enqueue a download, then poll items until it reaches an expected status and its job entry is
 * gone. They then check the saved item, its JSON round trip, the error texts, resuming from a
 * partial file and the safety-check block. The last two tests call the pure helpers directly.
 */
package com.norletia.pro.downloads

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NorletiaDownloadsTest {
    private lateinit var server: HttpServer
    /**
     * The bytes cycle through 0..250 (index mod 251), so a resume at the wrong offset changes the
     * content and fails contentEquals.
     */
    private val body = ByteArray(150_000) { (it % 251).toByte() }
    /**
     * Records each Range header the server sees, with null for a full request. It is synchronized
     * because the handler runs on the server's thread, not the test's.
     */
    private val ranges = mutableListOf<String?>()

    @Before fun up() {
        // Port 0 lets the OS pick a free port; url() reads it back from server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/file.bin") { ex ->
            val range = ex.requestHeaders.getFirst("Range")
            synchronized(ranges) { ranges += range }
            // For bytes=1000- the start is 1000, and with no end given, to falls back to the last
            // byte, 149999. That sends 149,000 bytes with status 206.
            val from = range?.removePrefix("bytes=")?.substringBefore('-')?.toLongOrNull() ?: 0L
            val to = range?.substringAfter('-')?.toLongOrNull() ?: (body.size - 1L)
            ex.responseHeaders.add("Content-Type", "application/octet-stream")
            if (range != null) ex.responseHeaders.add("Content-Range", "bytes $from-$to/${body.size}")
            // The declared length is exactly to - from + 1, matching the bytes written below.
            ex.sendResponseHeaders(if (range != null) 206 else 200, to - from + 1)
            ex.responseBody.use { it.write(body, from.toInt(), (to - from + 1).toInt()) }
        }
        // A length of -1 means the response has no body.
        server.createContext("/gone") { ex -> ex.sendResponseHeaders(404, -1); ex.close() }
        server.createContext("/eicar.txt") { ex ->
            val b = NorletiaAntivirus.EICAR.toByteArray()
            ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) }
        }
        server.start()
    }

    /**
     * A delay of 0 stops the server at once so the next test binds a fresh one.
     */
    @After fun down() = server.stop(0)

    private fun url(p: String) = "http://127.0.0.1:${server.address.port}$p"

    /**
     * Waits up to 15 s. A matching status alone is not enough: jobs[id] must also be null, so the
     * worker has finished before the item's fields are read.
     */
    private fun waitFor(id: String, vararg st: DlStatus): DlItem {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            val d = NorletiaDownloads.items.value.first { it.id == id }
            if (d.status in st && NorletiaDownloads.jobs[id] == null) return d
            Thread.sleep(50)
        }
        // The timeout message carries the item's last state, showing where the download stalled.
        error("timed out: ${NorletiaDownloads.items.value.first { it.id == id }}")
    }

    @Test fun directDownloadIsSavedAndPersisted() {
        val ctx = RuntimeEnvironment.getApplication() as Context
        NorletiaDownloads.init(ctx)
        val id = NorletiaDownloads.enqueue(ctx, url("/file.bin"), "file", "bin", "application/octet-stream", "direct", null, null)
        val d = waitFor(id, DlStatus.COMPLETED, DlStatus.FAILED)
        // d.error is the assertion message, so a failure prints the download's own error.
        assertEquals(d.error, DlStatus.COMPLETED, d.status)
        assertEquals(body.size.toLong(), d.downloadedBytes)
        assertEquals("file.bin", d.fileName)
        assertNotNull(d.contentUri)
        // The list round-trips through the persisted JSON.
        val back = NorletiaDownloads.decode(NorletiaDownloads.encode(NorletiaDownloads.items.value)).first { it.id == id }
        // Speed, phase and percent are transient and are reset on both sides. etaSec is cleared
        // only on the live copy, so decode is expected to yield null for it.
        assertEquals(d.copy(speedBps = 0, phase = "", phasePct = -1, etaSec = null), back.copy(speedBps = 0, phase = "", phasePct = -1))
    }

    @Test fun failedDownloadExplainsAndRetryResumesFromThePart() {
        val ctx = RuntimeEnvironment.getApplication() as Context
        NorletiaDownloads.init(ctx)
        // A 404 response ends the download as FAILED, with the status code in its error text.
        val id = NorletiaDownloads.enqueue(ctx, url("/gone"), "gone", "bin", "application/octet-stream", "file", null, null)
        val d = waitFor(id, DlStatus.FAILED)
        assertTrue(d.error!!, d.error!!.contains("404"))
        // A partial already on disk is resumed with a Range request, not fetched again.
        val part = File(ctx.cacheDir, "dl-parts/x.part").apply { parentFile!!.mkdirs(); writeBytes(body.copyOf(1000)) }
        // Hands DirectTransfer.run the part file and a factory that opens a connection from a byte
        // offset. With 1000 bytes already on disk, the factory adds bytes=1000-.
        val r = DirectTransfer.run(part, { from ->
            (java.net.URL(url("/file.bin")).openConnection() as java.net.HttpURLConnection)
                .apply { if (from > 0) setRequestProperty("Range", "bytes=$from-") }
        })
        assertTrue(r.complete)
        assertTrue(ranges.contains("bytes=1000-"))
        // The 1000 bytes already on disk plus the 149,000 fetched rebuild the body exactly.
        assertTrue(part.readBytes().contentEquals(body))
    }

    @Test fun safetyCheckBlocksAnInfectedDownload() {
        val ctx = RuntimeEnvironment.getApplication() as Context
        NorletiaDownloads.init(ctx)
        // The server returns the EICAR string, which the per-download safety check has to catch.
        val id = NorletiaDownloads.enqueue(ctx, url("/eicar.txt"), "eicar", "txt", "text/plain", "direct", null, null)
        val d = waitFor(id, DlStatus.FAILED, DlStatus.COMPLETED)
        assertEquals(DlStatus.FAILED, d.status)
        assertTrue(d.error!!, d.error!!.contains("Download Safety Check blocked: EICAR"))
        // A blocked download gets no content URI.
        assertNull(d.contentUri)
    }

    @Test fun pauseAndRetryRules() {
        // status and any later fields take DlItem's defaults.
        val base = DlItem("a", "u", "t", "t.bin", "", "", null, null)
        // Pausing turns a running item into PAUSED; an item that is already COMPLETED is left
        // unchanged.
        assertEquals(DlStatus.PAUSED, PauseActiveItem(base.copy(status = DlStatus.RUNNING)).status)
        assertEquals(DlStatus.COMPLETED, PauseActiveItem(base.copy(status = DlStatus.COMPLETED)).status)
        // A paused item offers RESUME first, and a completed item with the flag set to true
        // includes SAVE_PUBLIC.
        assertEquals(listOf(NorletiaDownloads.Action.RESUME), NorletiaDownloads.actionsFor(DlStatus.PAUSED, false).take(1))
        assertTrue(NorletiaDownloads.Action.SAVE_PUBLIC in NorletiaDownloads.actionsFor(DlStatus.COMPLETED, true))
        // friendlyError keeps the original code at the front and appends a plain explanation.
        assertTrue(DlRetry.friendlyError("HTTP 403").startsWith("HTTP 403 — the video server refused"))
        // Alternate sources: the next line becomes the item's source, the rest stays queued.
        val next = FallBackSource(listOf("hls", "http://h/m.m3u8", ""), "HTTP 500", "", "direct\thttp://x\t\tmp4")(base)
        assertEquals("hls" to "http://h/m.m3u8", next.kind to next.url)
        // The title t is kept, but the extension becomes mp4, although base was t.bin.
        assertEquals("t.mp4", next.fileName)
        assertEquals("direct\thttp://x\t\tmp4", next.alts)
    }

    @Test fun nameAndFormatHelpers() {
        // Surrounding spaces are trimmed and the old mp4 extension is kept; a blank name gives
        // null.
        assertEquals("clip.mp4", NorletiaDownloads.sanitizeRename("old.mp4", " clip "))
        assertNull(NorletiaDownloads.sanitizeRename("old.mp4", "   "))
        // 1,572,864 is 1.5 × 1024 × 1024, so sizes use binary units with one decimal place.
        assertEquals("1.5 MB", NorletiaDownloads.formatBytes(1_572_864))
        // 125 seconds is 2 minutes and 5 seconds.
        assertEquals("2m 5s left", NorletiaDownloads.formatEta(125))
    }
}

/*
 * Runs PriceTracker against a local HTTP server whose page carries a JSON-LD offer price. An item
 * tracked at 1299 is checked, and its drop to 999 is returned as a change. That change is turned
 * into a notification, which the Robolectric shadow of NotificationManager reads back. The second
 * test removes one item from inside a server handler while the check is fetching, and expects the
 * removal to last after the check.
 */
package com.norletia.pro.shop

import android.app.Application
import android.app.NotificationManager
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PriceTrackerTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()

    @Test
    fun trackedPriceDropIsCheckedAndNotified() {
        // A store page whose JSON-LD offer now says 999.
        val page = """<script type="application/ld+json">{"offers":{"price":"999.00","priceCurrency":"INR"}}</script>"""
        // Port 0 lets the system pick a free port, which is read back through server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // The Content-Length header is set to the byte count, not the string length.
            createContext("/p") { ex -> val b = page.toByteArray(); ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) } }
            start()
        }
        try {
            val url = "http://127.0.0.1:${server.address.port}/p"
            PriceTracker.track(ctx, "Phone", url, "Store", 1299.0, "INR", null)
            val changed = PriceTracker.checkAll(ctx)
            // Only one item is tracked, so exactly one change is expected: 1299.0 before and 999.0
            // now.
            assertEquals(listOf(1299.0 to 999.0), changed.map { it.previous to it.price })
            PriceTracker.notifyChanges(ctx, changed)
            val n = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
            // Both prices are expected with the rupee sign and digit grouping, so 1299.0 shows as
            // ₹1,299.
            assertTrue(shadowOf(n).contentText.toString().contains("₹1,299") && shadowOf(n).contentText.contains("₹999"))
        } finally { server.stop(0) }
    }

    @Test
    fun itemRemovedDuringACheckStaysRemoved() {
        val page = """<script type="application/ld+json">{"offers":{"price":"999.00","priceCurrency":"INR"}}</script>"""
        // lateinit lets the /b handler refer to item A's URL, which is known only once the server
        // has its port.
        lateinit var urlA: String
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/a") { ex -> val b = page.toByteArray(); ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) } }
            // While the check fetches item B, the user removes item A.
            createContext("/b") { ex ->
                PriceTracker.untrack(ctx, urlA.hashCode().toString())
                val b = page.toByteArray(); ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) }
            }
            start()
        }
        try {
            urlA = "http://127.0.0.1:${server.address.port}/a"
            val urlB = "http://127.0.0.1:${server.address.port}/b"
            // The /b handler untracks item A by the hashCode of this URL as a string, which is the
            // id this test uses for it.
            PriceTracker.track(ctx, "Phone A", urlA, "Store", 1299.0, "INR", null)
            PriceTracker.track(ctx, "Phone B", urlB, "Store", 1299.0, "INR", null)
            PriceTracker.checkAll(ctx)
            // Only B may remain, so the check must not write A back after the handler removed it.
            assertEquals(listOf(urlB), PriceTracker.items.value.map { it.url })
        } finally { server.stop(0) }
    }
}

/*
 * Runs PcLink against an in-process JDK HttpServer on a loopback port that plays the PC side under
 * /pc/. The handler answers hello and list with fixed JSON and records the query and body of any
 * other path as an upload. It replies 403 whenever the x-nxt-key header differs from sixteen 'k's.
 * onLink sets the port and key used by hello, list and uploadToDir; calling it again with another
 * key makes the next upload fail with PcLink's key message.
 */
package com.norletia.pro.aviando

import android.app.Application
import android.net.Uri
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PcLinkTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()

    @Test
    fun drivesFoldersAndUploadGoToThePcWithItsKey() = runBlocking {
        val got = StringBuilder()
        // Port 0 lets the system pick a free port, which is read back through srv.address.port.
        val srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        srv.createContext("/pc/") { ex ->
            val ok = ex.requestHeaders.getFirst("x-nxt-key") == "k".repeat(16)
            val body = when (ex.requestURI.path) {
                "/pc/hello" -> """{"name":"Desk","roots":[{"label":"C:","path":"C:\\","total":100,"free":25}]}"""
                "/pc/list" -> """{"ok":true,"dir":"C:\\Users","up":"C:\\","items":[{"name":"b.txt","path":"C:\\Users\\b.txt","size":3},{"name":"Docs","path":"C:\\Users\\Docs","dir":true}]}"""
                else -> { got.append(ex.requestURI.query).append('|').append(String(ex.requestBody.readBytes())); """{"name":"up.txt"}""" }
            }.toByteArray()
            // The status depends on the key, but the body is written either way; the length must
            // be sent before the body.
            ex.sendResponseHeaders(if (ok) 200 else 403, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        srv.start()
        try {
            PcLink.onLink(srv.address.port, "k".repeat(16), "PC", ctx)
            val (name, roots) = PcLink.hello()
            assertEquals("Desk", name)
            // The root label "C:" yields the letter "C", and free space comes back as a Long.
            assertEquals("C" to 25L, roots[0].letter to roots[0].free)
            val l = PcLink.list("C:\\Users")
            // The server listed b.txt before Docs, yet the result puts the folder first.
            assertEquals(listOf("Docs", "b.txt"), l.items.map { it.name })
            // The separator is a backslash, taken from the Windows-style paths.
            assertEquals("\\", l.sep)
            val f = File(ctx.cacheDir, "up.txt").apply { writeText("hey") }
            val r = PcLink.uploadToDir(Uri.fromFile(f), ctx, "C:\\Users", "up.txt") { _, _ -> }
            assertTrue(r.ok)
            // The target folder and name go as query parameters, and the file's bytes as the body.
            assertEquals("dir=C:\\Users&name=up.txt|hey", got.toString())
            // With a different key the server answers 403, which uploadToDir reports as ok=false
            // with the message below.
            PcLink.onLink(srv.address.port, "x".repeat(16), "PC", ctx)
            val bad = PcLink.uploadToDir(Uri.fromFile(f), ctx, "C:\\", "up.txt") { _, _ -> }
            assertFalse(bad.ok)
            assertEquals("PC key did not match — turn AviAndo / Mirror on again", bad.error)
        } finally { srv.stop(0) }
    }
}

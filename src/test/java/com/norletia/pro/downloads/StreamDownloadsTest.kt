/*
 * Checks that a download enqueued while Wi-Fi-only is on and the shadowed network is cellular is
 * held as PAUSED. It then checks that, once the transport becomes Wi-Fi and resume is called, the
 * download continues from a part file left in the cache. The test plants 4000 zero bytes as that
 * part and polls the shared items flow until the item is finished. It then reads the result back
 * through the content URI, expecting the zeros followed by the clip from offset 4000 on.
 */
package com.norletia.pro.downloads

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Downloads from the media server stand-in (stubs: media.example.com). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StreamDownloadsTest {
    /**
     * Replaces the capabilities reported for the active network with a fresh set carrying the one
     * given transport, so the downloader sees cellular or Wi-Fi as the test chooses.
     */
    private fun network(cm: ConnectivityManager, transport: Int) = shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
        ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) })

    @Test fun wifiOnlyDownloadWaitsThenResumesItsPartWithARange() {
        val ctx = RuntimeEnvironment.getApplication() as Context
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        NorletiaDownloads.init(ctx)
        // Wi-Fi-only is set before cellular is reported and before enqueue, so the new item is
        // expected to start PAUSED rather than run.
        NorletiaDownloads.setWifiOnly(true)
        network(cm, NetworkCapabilities.TRANSPORT_CELLULAR)
        val id = NorletiaDownloads.enqueue(ctx, "https://media.example.com/clip.mp4", "clip", "mp4", "video/mp4", "direct", null, null)
        assertEquals(DlStatus.PAUSED, NorletiaDownloads.items.value.first { it.id == id }.status)
        // What an earlier attempt left: the first 4000 bytes (zeros here, so the kept part shows in the result).
        // Under the context the downloads object holds (an earlier test's, when one ran first in this JVM).
        val held = NorletiaDownloads::class.java.getDeclaredField("app").apply { isAccessible = true }.get(NorletiaDownloads) as Context
        // The part file is named by the item id under dl-parts in the held context's cache, where
        // resume is expected to find it and fetch only the remaining bytes.
        File(held.cacheDir, "dl-parts/$id.part").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4000)) }
        // The transport is switched to Wi-Fi before resume so the Wi-Fi-only check passes on this
        // attempt.
        network(cm, NetworkCapabilities.TRANSPORT_WIFI)
        NorletiaDownloads.resume(id)
        // Polls for up to 15 seconds until the status is COMPLETED or FAILED and the jobs map no
        // longer holds the id, so the output is fully written before it is read.
        val end = System.currentTimeMillis() + 15_000
        var d = NorletiaDownloads.items.value.first { it.id == id }
        while ((d.status !in setOf(DlStatus.COMPLETED, DlStatus.FAILED) || NorletiaDownloads.jobs[id] != null) && System.currentTimeMillis() < end) {
            Thread.sleep(50); d = NorletiaDownloads.items.value.first { it.id == id }
        }
        // d.error serves as the assertion message, showing the failure text if the item ended
        // FAILED.
        assertEquals(d.error, DlStatus.COMPLETED, d.status)
        val clip = File(System.getProperty("stubs.dir"), "media/clip.mp4").readBytes()
        val got = held.contentResolver.openInputStream(Uri.parse(d.contentUri))!!.use { it.readBytes() }
        // Expected bytes are 4000 planted zeros followed by the clip from offset 4000; a
        // 10000-byte clip, for example, gives 4000 zeros plus its last 6000 bytes.
        assertArrayEquals(ByteArray(4000) + clip.copyOfRange(4000, clip.size), got)
    }
}

// Stand-in for Pluto TV as Norletia TV reaches it: i.mjh.nz's Pluto playlist (PlutoTV/all.m3u8, from
// stubs/data/i.mjh.nz) and guide (PlutoTV/all.xml.gz: the one-day XMLTV file there, re-dated to today and
// gzipped), jmp2.uk's per-channel links (a redirect to the stitcher) and Pluto's stitcher
// (service-stitcher.clusters.pluto.tv), which answers a listed channel asked for with a device id by an HLS master
// playlist of the media server stand-in's stream.
package com.norletia.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.zip.GZIPOutputStream

object PlutoTv : StubHandler {
    private val dir get() = File(StubServer.data, "i.mjh.nz/PlutoTV")
    private fun listed(id: String) = File(dir, "all.m3u8").readText().contains("jmp2.uk/plu-$id.m3u8")

    override fun handle(ex: HttpExchange) {
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
        val path = ex.requestURI.path
        when {
            host == "i.mjh.nz" && path == "/PlutoTV/all.m3u8" ->
                ex.send(200, "application/x-mpegurl", File(dir, "all.m3u8").readBytes())
            host == "i.mjh.nz" && path == "/PlutoTV/all.xml.gz" -> ex.send(200, "application/gzip", guide())
            host == "jmp2.uk" && path.startsWith("/plu-") -> {
                val id = path.removePrefix("/plu-").removeSuffix(".m3u8")
                if (!listed(id)) return ex.text(404, "Not found")
                ex.responseHeaders.set("Location", "https://service-stitcher.clusters.pluto.tv/stitch/hls/channel/$id/master.m3u8?deviceId=jmp2&sid=jmp2")
                ex.sendResponseHeaders(302, -1)
            }
            host == "service-stitcher.clusters.pluto.tv" && path.startsWith("/stitch/hls/channel/") -> {
                val id = path.removePrefix("/stitch/hls/channel/").substringBefore('/')
                val device = ex.query()["deviceId"].orEmpty()
                if (device.isBlank() || device.contains('{')) return ex.text(400, "deviceId is required")
                if (!listed(id) || !path.endsWith("/master.m3u8")) return ex.text(404, "Channel not found")
                ex.send(200, "application/x-mpegURL", ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=300000,RESOLUTION=160x90\n" +
                    "https://media.example.com/hls/video.m3u8\n").toByteArray())
            }
            else -> ex.text(404, "Not found")
        }
    }

    /** The guide's day moved to today (UTC), gzipped. */
    private fun guide(): ByteArray {
        val today = LocalDate.now(ZoneOffset.UTC)
        val f = DateTimeFormatter.BASIC_ISO_DATE
        val text = Regex("""(start|stop)="(\d{8})""").replace(File(dir, "all.xml").readText()) { m ->
            val days = LocalDate.parse(m.groupValues[2], f).toEpochDay() - LocalDate.of(2026, 12, 16).toEpochDay()
            "${m.groupValues[1]}=\"${today.plusDays(days).format(f)}"
        }
        return ByteArrayOutputStream().also { b -> GZIPOutputStream(b).use { it.write(text.toByteArray()) } }.toByteArray()
    }
}

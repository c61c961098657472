// Stand-in for the web's media hosts that the download and player jobs fetch from (media.example.com): serves the
// media stubs/media.sh made at build time with ffmpeg (an MP4, HLS with AES-128 segments and their key, DASH, an
// MP3 the radio stations stream) with byte ranges (206/416, HEAD), `?download=<name>` answered as an attachment
// (Content-Disposition), and a form POST to /download (fields `file`, `name`) answered with that file as an
// attachment, as a download button's form is.
package com.norletia.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.URLDecoder

object MediaServer : StubHandler {
    private val dir get() = File(StubServer.dir, "media")

    override fun handle(ex: HttpExchange) {
        if (ex.requestMethod == "POST" && ex.requestURI.rawPath == "/download") {
            val form = ex.body().split('&').filter { '=' in it }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val f = form["file"]?.let { file(it) } ?: return ex.text(400, "Missing or unknown file")
            return serve(ex, f, form["name"]?.ifBlank { null } ?: f.name)
        }
        if (ex.requestMethod != "GET" && ex.requestMethod != "HEAD") return ex.text(405, "Method not allowed")
        val f = file(ex.requestURI.path.removePrefix("/")) ?: return ex.text(404, "Not found")
        serve(ex, f, ex.query()["download"])
    }

    private fun file(path: String): File? =
        File(dir, path).canonicalFile.takeIf { it.isFile && it.path.startsWith(dir.canonicalPath + File.separator) }

    private fun serve(ex: HttpExchange, f: File, attachment: String?) {
        val h = ex.responseHeaders
        h.set("Content-Type", type(f.name))
        h.set("Accept-Ranges", "bytes")
        h.set("ETag", "\"${f.length()}-${f.lastModified()}\"")
        attachment?.let { h.set("Content-Disposition", "attachment; filename=\"${it.replace("\"", "")}\"") }
        val size = f.length()
        val range = ex.requestHeaders.getFirst("Range")?.takeIf { it.startsWith("bytes=") && ',' !in it }?.removePrefix("bytes=")
        var from = 0L; var to = size - 1; var code = 200
        if (range != null) {
            val a = range.substringBefore('-').trim(); val b = range.substringAfter('-').trim()
            if (a.isEmpty()) from = (size - (b.toLongOrNull() ?: 0)).coerceAtLeast(0)
            else { from = a.toLongOrNull() ?: size; to = (b.toLongOrNull() ?: to).coerceAtMost(size - 1) }
            if (from >= size || from > to) {
                h.set("Content-Range", "bytes */$size")
                return ex.send(416, "text/plain", ByteArray(0))
            }
            code = 206
            h.set("Content-Range", "bytes $from-$to/$size")
        }
        val len = to - from + 1
        if (ex.requestMethod == "HEAD") {
            h.set("Content-Length", len.toString())
            return ex.sendResponseHeaders(code, -1)
        }
        ex.sendResponseHeaders(code, len)
        ex.responseBody.use { out -> f.inputStream().use { it.skip(from); it.copyTo(LimitedOut(out, len)) } }
    }

    private fun type(name: String) = when (name.substringAfterLast('.').lowercase()) {
        "mp4" -> "video/mp4"
        "m3u8" -> "application/vnd.apple.mpegurl"
        "ts" -> "video/mp2t"
        "mpd" -> "application/dash+xml"
        "m4s" -> "video/iso.segment"
        "mp3" -> "audio/mpeg"
        else -> "application/octet-stream"
    }

    /** Passes on at most [left] bytes. */
    private class LimitedOut(private val out: java.io.OutputStream, private var left: Long) : java.io.OutputStream() {
        override fun write(b: Int) { if (left > 0) { out.write(b); left-- } }
        override fun write(b: ByteArray, off: Int, len: Int) {
            val n = minOf(len.toLong(), left).toInt()
            if (n > 0) { out.write(b, off, n); left -= n }
        }
    }
}

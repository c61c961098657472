package com.norletia.pro.music

import android.content.Context

/** Lyrics from a track's ID3v2 USLT frame; LRC timestamps ([mm:ss.xx]) make them synced. */
object Lyrics {

    data class Line(val atMs: Long, val text: String)

    /** Total size (10-byte header + syncsafe body size) of the ID3v2 tag a header starts, else 0. */
    fun id3Length(hdr: ByteArray): Int {
        if (hdr.size < 10 || hdr[0] != 'I'.code.toByte() || hdr[1] != 'D'.code.toByte() || hdr[2] != '3'.code.toByte()) return 0
        var size = 0
        for (i in 6..9) size = (size shl 7) or (hdr[i].toInt() and 0x7F)
        return size + 10
    }

    /** Text of the first USLT frame in an ID3v2.3/2.4 tag, or null. */
    fun uslt(tag: ByteArray): String? {
        if (id3Length(tag) == 0) return null
        val v4 = tag[3].toInt() == 4
        var p = 10
        while (p + 10 <= tag.size) {
            val id = String(tag, p, 4, Charsets.ISO_8859_1)
            if (id[0] == '\u0000') break
            var size = 0
            for (i in 4..7) size = if (v4) (size shl 7) or (tag[p + i].toInt() and 0x7F) else (size shl 8) or (tag[p + i].toInt() and 0xFF)
            val body = p + 10
            if (size <= 0 || body + size > tag.size) break
            if (id == "USLT" && size > 4) {
                val enc = tag[body].toInt()
                val cs = when (enc) { 1 -> Charsets.UTF_16; 2 -> Charsets.UTF_16BE; 3 -> Charsets.UTF_8; else -> Charsets.ISO_8859_1 }
                val wide = enc == 1 || enc == 2
                // Skips the language code and the null-terminated content descriptor.
                var q = body + 4
                val end = body + size
                if (wide) { while (q + 1 < end && !(tag[q].toInt() == 0 && tag[q + 1].toInt() == 0)) q += 2; q += 2 }
                else { while (q < end && tag[q].toInt() != 0) q++; q++ }
                if (q >= end) return null
                return String(tag, q, end - q, cs).trimEnd('\u0000').trim().ifBlank { null }
            }
            p = body + size
        }
        return null
    }

    private val STAMP = Regex("""\[(\d{1,2}):(\d{2})(?:[.:](\d{1,3}))?]""")

    /** LRC lines sorted by time; plain text gives one untimed line (atMs -1) per row. */
    fun parse(text: String): List<Line> {
        val out = ArrayList<Line>()
        var timed = false
        text.lineSequence().forEach { raw ->
            val stamps = STAMP.findAll(raw).toList()
            val body = raw.replace(STAMP, "").trim()
            if (stamps.isEmpty()) {
                if (!raw.trim().matches(Regex("""\[[a-z]+:.*]""", RegexOption.IGNORE_CASE))) out += Line(-1L, raw.trim())
            } else stamps.forEach { m ->
                timed = true
                val frac = m.groupValues[3]
                val ms = when (frac.length) { 0 -> 0L; 1 -> frac.toLong() * 100; 2 -> frac.toLong() * 10; else -> frac.toLong() }
                out += Line(m.groupValues[1].toLong() * 60_000 + m.groupValues[2].toLong() * 1000 + ms, body)
            }
        }
        return if (timed) out.filter { it.atMs >= 0 }.sortedBy { it.atMs } else out
    }

    /** Index of the line playing at [posMs] in timed [lines], or -1. */
    fun current(lines: List<Line>, posMs: Long): Int = lines.indexOfLast { it.atMs in 0..posMs }

    /** The track's embedded lyrics, parsed; empty when it has none. Never throws. */
    fun load(ctx: Context, t: Track): List<Line> =
        runCatching { MusicLibrary.readId3(ctx, t.uri)?.let(::uslt)?.let(::parse) }.getOrNull().orEmpty()
}

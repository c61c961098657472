/*
 * Parses the text of an HLS media playlist into segment entries with resolved URLs, byte ranges,
 * discontinuity groups, durations and AES-128 key and IV data, and reports whether the playlist is
 * encrypted, DRM-protected or live. parse reads the lines in one pass: tag lines set pending
 * values, and the next URI line uses them and clears them. attrs and hexIv read tag attributes,
 * and seqIv supplies the default IV. decrypt then applies AES-CBC to a segment's bytes using the
 * key fetched from a Seg's keyUrl and its iv.
 */
package com.norletia.pro.media

import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object HlsPlaylist {

    /**
     * A range value of -1 means the segment has no byte range. iv is non-null only when keyUrl is
     * set.
     */
    data class Seg(
        val url: String,
        val rangeStart: Long = -1L,
        val rangeLen: Long = -1L,
        val group: Int = 0,
        val durationMs: Long = 0L,
        val keyUrl: String? = null,
        val iv: ByteArray? = null,
    )

    /**
     * Quoted values may contain commas, while unquoted values stop at the first comma, so
     * METHOD=AES-128,URI="k.key" gives METHOD to AES-128 and URI to k.key.
     */
    private val ATTR = Regex("""([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)""")
    fun attrs(line: String): Map<String, String> =
        ATTR.findAll(line.substringAfter(':')).map { it.groupValues[1] to it.groupValues[2].trim('"') }.toMap()

    fun hexIv(s: String): ByteArray? = runCatching {
        // Padding on the left and keeping the last 32 digits gives exactly 16 bytes, so "0x1"
        // becomes fifteen zero bytes followed by 0x01. Bad hex makes runCatching return null.
        val h = s.removePrefix("0x").removePrefix("0X").padStart(32, '0').takeLast(32)
        ByteArray(16) { h.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }.getOrNull()

    // Default HLS IV: the media sequence number, big-endian in the last 8 bytes.
    fun seqIv(seq: Long): ByteArray {
        val iv = ByteArray(16)
        // For seq 258, iv[14] is 1 and iv[15] is 2, and every other byte stays zero.
        for (i in 0 until 8) iv[15 - i] = (seq ushr (8 * i)).toByte()
        return iv
    }

    @Suppress("UNUSED")
    data class Media(
        val segments: List<Seg>,
        val initUrl: String?,
        val initRangeStart: Long = -1L,
        val initRangeLen: Long = -1L,
        val encrypted: Boolean,
        val drm: Boolean,
        val live: Boolean,
        val durationMs: Long,
    ) {
        /**
         * The highest group index plus one, so an empty segment list still reports 1.
         */
        val groups: Int get() = (segments.maxOfOrNull { it.group } ?: 0) + 1
    }

    fun decrypt(data: ByteArray, key: ByteArray, iv: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/CBC/PKCS5Padding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        // doFinal strips the PKCS5 padding and throws if the key or padding does not match.
        return c.doFinal(data)
    }

    @Suppress("CyclomaticComplexMethod", "LongMethod")
    fun parse(baseUrl: String, body: String): Media {
        val segs = ArrayList<Seg>()
        var initUrl: String? = null
        var initRangeStart = -1L
        var initRangeLen = -1L
        var encrypted = false
        var drm = false
        var mediaSeq = 0L
        var group = 0
        var pendingDiscon = false
        var lastByteEnd = 0L
        var pendingDur = 0.0
        var pendingRangeLen = -1L
        var pendingRangeStart = -1L
        var keyUrl: String? = null
        var iv: ByteArray? = null
        var totalDurSec = 0.0
        body.lines().forEach { raw ->
            val line = raw.trim()
            if (line.isEmpty()) return@forEach
            when {
                line.startsWith("#EXTINF:") ->
                    pendingDur = line.substringAfter(':').substringBefore(',').toDoubleOrNull() ?: 0.0
                line.startsWith("#EXT-X-BYTERANGE:") -> {
                    val s = line.substringAfter(':')
                    // After BYTERANGE:1000@0, a later BYTERANGE:500 starts at 1000 because of
                    // lastByteEnd.
                    pendingRangeLen = s.substringBefore('@').toLongOrNull() ?: -1
                    // Without an explicit offset the range continues after the previous one.
                    pendingRangeStart = if (s.contains('@')) s.substringAfter('@').toLongOrNull() ?: lastByteEnd else lastByteEnd
                }
                line.startsWith("#EXT-X-MEDIA-SEQUENCE:") ->
                    mediaSeq = line.substringAfter(':').trim().toLongOrNull() ?: 0
                // This check must come before the DISCONTINUITY check, because both tags share
                // that prefix and the sequence tag would otherwise start a new group.
                line.startsWith("#EXT-X-DISCONTINUITY-SEQUENCE") -> Unit
                line.startsWith("#EXT-X-DISCONTINUITY") -> pendingDiscon = true
                line.startsWith("#EXT-X-KEY:") || line.startsWith("#EXT-X-SESSION-KEY:") -> {
                    val a = attrs(line)
                    val method = (a["METHOD"] ?: "").uppercase(Locale.ROOT)
                    if (method == "NONE") { keyUrl = null; iv = null }
                    // Session keys never set a segment key, but a non-AES method on one still sets
                    // the encryption flags below.
                    if (method == "AES-128" && !line.startsWith("#EXT-X-SESSION-KEY")) {
                        keyUrl = a["URI"]?.let { MainVideoParser.resolve(baseUrl, it) }
                        iv = a["IV"]?.let { hexIv(it) }
                    }
                    if (method.isNotEmpty() && method != "NONE" && method != "AES-128") {
                        val keyformat = (a["KEYFORMAT"] ?: "").lowercase()
                        val kuri = (a["URI"] ?: "").lowercase()
                        if (method.startsWith("SAMPLE-AES") || keyformat.contains("widevine") ||
                            keyformat.contains("playready") || keyformat.contains("fairplay") ||
                            keyformat.contains("streamingkeydelivery") ||
                            kuri.startsWith("skd:") || kuri.startsWith("data:text/plain;base64")) {
                            // Any other method sets encrypted, and drm is added only for
                            // SAMPLE-AES or known DRM key formats and URI schemes.
                            encrypted = true; drm = true
                        } else encrypted = true
                    }
                }
                line.startsWith("#EXT-X-MAP:") -> {
                    val a = attrs(line)
                    initUrl = a["URI"]?.let { MainVideoParser.resolve(baseUrl, it) }
                    a["BYTERANGE"]?.let { br ->
                        initRangeLen = br.substringBefore('@').toLongOrNull() ?: -1
                        // With no offset after '@', the init range starts at byte 0.
                        initRangeStart = br.substringAfter('@', "0").toLongOrNull() ?: 0
                    }
                }
                !line.startsWith("#") -> {
                    // A discontinuity before the first segment does not advance the group, so
                    // groups start at 0.
                    if (pendingDiscon && segs.isNotEmpty()) group++
                    pendingDiscon = false
                    // An explicit IV takes priority. Otherwise the segment's own media sequence
                    // number is used.
                    val effIv = if (keyUrl != null) iv ?: seqIv(mediaSeq) else null
                    segs += Seg(
                        MainVideoParser.resolve(baseUrl, line),
                        pendingRangeStart, pendingRangeLen, group,
                        (pendingDur * 1000.0).toLong(), keyUrl, effIv,
                    )
                    mediaSeq += 1
                    if (pendingRangeLen > 0) lastByteEnd = pendingRangeStart + pendingRangeLen
                    totalDurSec += pendingDur
                    pendingDur = 0.0
                    pendingRangeLen = -1
                    pendingRangeStart = -1
                }
            }
        }
        // Any playlist that lacks both the ENDLIST and VOD markers anywhere in its text is treated
        // as live.
        val live = !body.contains("#EXT-X-ENDLIST") && !body.contains("#EXT-X-PLAYLIST-TYPE:VOD")
        return Media(segs, initUrl, initRangeStart, initRangeLen, encrypted, drm, live, (totalDurSec * 1000).toLong())
    }
}

/*
 * Converts an on-demand DASH MPD string into a Plan with at most one video Track and one audio
 * Track, each a list of segment URLs plus an optional init URL. plan parses the XML with DOM and
 * reads only the first Period. It passes each BaseURL level to MainVideoParser.resolve against its
 * parent, then walks every AdaptationSet and Representation, expanding SegmentTemplate,
 * SegmentList or a bare BaseURL into URLs through fill. Candidates are reduced by best, and every
 * failure is reported through Plan.error rather than thrown.
 */
package com.norletia.pro.media

import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * DASH MPD reader. Turns an on-demand MPD into concrete, fetchable segment URLs
 * for every usable video / audio Representation.
 *
 * Handles SegmentTemplate (with $Number$/$Time$ or SegmentTimeline), SegmentList,
 * and the simple single-file (BaseURL-only) self-initializing form. Encrypted
 * (ContentProtection) content and live streams are reported as an error.
 */
object Dash {

    /** One downloadable rendition: ordered segments plus an optional init segment. */
    data class Track(
        val kind: String,          // "video" | "audio"
        val mime: String,
        val height: Int,           // 0 for audio / unknown
        val bandwidth: Long,
        val initUrl: String?,
        val segments: List<String>,
    )

    /**
     * Either error is set with both tracks null, or error is null and at least one of video and
     * audio is non-null.
     */
    data class Plan(val video: Track?, val audio: Track?, val error: String? = null)

    /** ISO-8601 duration → seconds ("PT6M24.5S" → 384.5). */
    fun durationSec(iso: String?): Double {
        /**
         * A null or blank input yields 0.0, which plan treats as an unknown duration.
         */
        if (iso.isNullOrBlank()) return 0.0
        /**
         * The regex is unanchored and has no year or month fields; for example "P1DT2H" gives
         * 1*86400 + 2*3600 = 93600.
         */
        val m = Regex("P(?:(\\d+)D)?T?(?:(\\d+)H)?(?:(\\d+)M)?(?:([\\d.]+)S)?").find(iso)
            ?: return 0.0
        val (dd, h, mi, s) = m.destructured
        return (dd.toDoubleOrNull() ?: 0.0) * 86400 +
            (h.toDoubleOrNull() ?: 0.0) * 3600 +
            (mi.toDoubleOrNull() ?: 0.0) * 60 +
            (s.toDoubleOrNull() ?: 0.0)
    }

    // --- XML helpers ------------------------------------------------------

    private fun kids(e: Element, tag: String): List<Element> {
        // Collects only direct child elements, not deeper descendants, in document order.
        val out = ArrayList<Element>()
        val l = e.childNodes
        for (i in 0 until l.length) {
            val n = l.item(i)
            // Compares by local name with any namespace prefix stripped; substringAfter returns
            // the whole name when there is no colon.
            if (n is Element && (n.localName ?: n.nodeName).substringAfter(':') == tag)
                out.add(n)
        }
        return out
    }

    /**
     * kid returns the first matching child or null, and attr returns "" for a null element.
     */
    private fun kid(e: Element?, tag: String): Element? = e?.let { kids(it, tag).firstOrNull() }
    private fun attr(e: Element?, a: String): String = e?.getAttribute(a) ?: ""

    /** Expands $RepresentationID$/$Number$/$Time$/$Bandwidth$ in a media template. */
    private fun fill(tpl: String, repId: String, bw: Long, number: Long?, time: Long?): String {
        // An optional %0Nd suffix zero-pads the value, so "seg-$Number%05d$.m4s" with number 42
        // becomes "seg-00042.m4s", and a null Number or Time becomes 0.
        return Regex("\\$(RepresentationID|Number|Time|Bandwidth)(%0(\\d+)d)?\\$")
            .replace(tpl) { m ->
                val name = m.groupValues[1]
                // The representation id is inserted verbatim, and any width suffix is ignored.
                if (name == "RepresentationID") return@replace repId
                val raw = when (name) {
                    "Number" -> number ?: 0
                    "Time" -> time ?: 0
                    else -> bw
                }
                val w = m.groupValues[3].toIntOrNull()
                if (w != null) raw.toString().padStart(w, '0') else raw.toString()
            }.replace("\$\$", "\$")
    }

    /**
     * Any Throwable, including XML syntax errors and the missing-Period exception, ends in the
     * generic error Plan at the bottom.
     */
    fun plan(mpdUrl: String, xml: String): Plan { return try {
        val dbf = DocumentBuilderFactory.newInstance().apply {
            // Namespace awareness makes localName available to kids; each feature is wrapped in
            // runCatching because a parser implementation may reject it.
            isNamespaceAware = true
            // never fetch external entities or DTDs referenced by the manifest
            runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
            runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
            runCatching { setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) }
        }
        val doc = dbf.newDocumentBuilder().parse(ByteArrayInputStream(xml.toByteArray()))
        val mpd = doc.documentElement

        // Dynamic manifests return before any Period is read.
        if (attr(mpd, "type") == "dynamic")
            return Plan(null, null, "Live stream — download is not available for this video.")

        val totalSec = durationSec(attr(mpd, "mediaPresentationDuration"))
        // Only the first Period is used, and a manifest without one throws into the catch below.
        val period = kid(mpd, "Period")
            ?: throw IllegalStateException("no period")
        // A missing or zero Period duration falls back to mediaPresentationDuration, which may
        // itself be 0.0.
        val periodSec = durationSec(attr(period, "duration")).takeIf { it > 0 } ?: totalSec

        // BaseURL inheritance: MPD -> Period -> AdaptationSet -> Representation
        val mpdBase = kid(mpd, "BaseURL")?.textContent?.trim()
            ?.let { MainVideoParser.resolve(mpdUrl, it.ifBlank { "." }) } ?: mpdUrl
        // An empty BaseURL keeps the parent base, while a blank MPD-level BaseURL is resolved as
        // "." against mpdUrl.
        val periodBase = kid(period, "BaseURL")?.textContent?.trim()?.let {
            if (it.isEmpty()) mpdBase else MainVideoParser.resolve(mpdBase, it)
        } ?: mpdBase

        val tracks = ArrayList<Track>()
        // This flag only changes the error text when no track survives.
        var encrypted = false

        for (aset in kids(period, "AdaptationSet")) {
            // Protection on an AdaptationSet skips all of its Representations.
            if (kids(aset, "ContentProtection").isNotEmpty()) { encrypted = true; continue }
            val aBase = kid(aset, "BaseURL")?.textContent?.trim()?.let {
                if (it.isEmpty()) periodBase else MainVideoParser.resolve(periodBase, it)
            } ?: periodBase

            for (rep in kids(aset, "Representation")) {
                if (kids(rep, "ContentProtection").isNotEmpty()) { encrypted = true; continue }
                val mime = attr(rep, "mimeType").ifBlank { attr(aset, "mimeType") }
                val type = attr(aset, "contentType")
                // Representations that are neither video nor audio, for example text, are skipped
                // by continue.
                val kind = when {
                    mime.startsWith("video") || type == "video" -> "video"
                    mime.startsWith("audio") || type == "audio" -> "audio"
                    else -> continue
                }
                val id = attr(rep, "id")
                val bw = attr(rep, "bandwidth").toLongOrNull() ?: 0
                // Height falls back to the AdaptationSet and then to 0.
                val height = attr(rep, "height").toIntOrNull() ?: attr(aset, "height").toIntOrNull() ?: 0

                val rBase = kid(rep, "BaseURL")?.textContent?.trim()?.let {
                    if (it.isEmpty()) aBase else MainVideoParser.resolve(aBase, it)
                } ?: aBase

                // Representation-level elements override AdaptationSet-level ones, and a template
                // takes precedence over a list.
                val st = kid(rep, "SegmentTemplate") ?: kid(aset, "SegmentTemplate")
                val sl = kid(rep, "SegmentList") ?: kid(aset, "SegmentList")

                val segs = ArrayList<String>()
                var init: String? = null

                // Branch order is template, then list, then the bare BaseURL treated as one
                // whole-file segment.
                when {
                    st != null -> {
                        val media = attr(st, "media")
                        // Missing timescale and startNumber both default to 1.
                        val timescale = attr(st, "timescale").toLongOrNull() ?: 1
                        val startNumber = attr(st, "startNumber").toLongOrNull() ?: 1
                        val initTpl = attr(st, "initialization").ifBlank { null }
                        if (initTpl != null)
                            init = MainVideoParser.resolve(rBase, fill(initTpl, id, bw, null, null))

                        val timeline = kid(st, "SegmentTimeline")
                        if (timeline != null) {
                            var number = startNumber
                            var time = 0L
                            for (s in kids(timeline, "S")) {
                                // An explicit t resets the running time, and each S entry then
                                // emits r+1 segments of duration d.
                                val t = attr(s, "t").toLongOrNull()
                                if (t != null) time = t
                                val d = attr(s, "d").toLongOrNull() ?: 0
                                var r = attr(s, "r").toLongOrNull() ?: 0
                                // A negative r repeats to the Period end; for timescale 1000,
                                // periodSec 10, time 0 and d 2000, r becomes 5 and the loop below
                                // emits 6 segments.
                                if (r < 0) r = if (d > 0)
                                    ((timescale * periodSec - time) / d).toLong().coerceAtLeast(0)
                                else 0
                                // The inclusive range produces r+1 iterations, advancing number by
                                // 1 and time by d each time.
                                for (k in 0..r) {
                                    segs.add(MainVideoParser.resolve(rBase, fill(media, id, bw, number, time)))
                                    number++
                                    time += d
                                }
                            }
                        } else {
                            // isoff-live / simple duration form
                            val seg = attr(st, "duration").toLongOrNull() ?: 0
                            // For example, periodSec 10, timescale 1 and duration 4 give ceil(2.5)
                            // = 3 segments with $Time$ values 0, 4 and 8.
                            val count = if (seg > 0 && periodSec > 0)
                                kotlin.math.ceil(periodSec * timescale / seg).toLong() else 0
                            for (k in 0 until count) {
                                val num = startNumber + k
                                segs.add(MainVideoParser.resolve(rBase, fill(media, id, bw, num, k * seg)))
                            }
                        }
                    }
                    sl != null -> {
                        // The Initialization sourceURL is resolved against the Representation
                        // base.
                        init = kid(sl, "Initialization")?.let {
                            MainVideoParser.resolve(rBase, attr(it, "sourceURL"))
                        }
                        for (u in kids(sl, "SegmentURL"))
                            segs.add(MainVideoParser.resolve(rBase, attr(u, "media")))
                    }
                    else -> {
                        // whole file in one go
                        segs.add(rBase)
                    }
                }
                // Representations that produced no segments, such as a template with count 0, are
                // dropped.
                if (segs.isNotEmpty())
                    tracks.add(Track(kind, mime, height, bw, init, segs))
            }
        }

        // best prefers an MP4 mime type, then greater height, then greater bandwidth.
        val video = best(tracks, "video")
        val audio = best(tracks, "audio")
        // DRM is named as the reason only when at least one protected set or Representation was
        // skipped.
        if (video == null && audio == null) {
            val why = if (encrypted) "This video is DRM-protected — download is not available."
                      else "No downloadable streams in this DASH manifest."
            Plan(null, null, error = why)
        } else Plan(video, audio)
    } catch (_: Throwable) {
        // The caught exception is discarded, and only a fixed message is returned.
        Plan(null, null, error = "Could not read this DASH manifest.")
    } }

    /** Best representation: prefer MP4, then highest resolution, then bitrate. */
    private fun best(tracks: List<Track>, kind: String): Track? =
        tracks.filter { it.kind == kind }
            .sortedWith(
                compareByDescending<Track> { if (it.mime.contains("mp4")) 1 else 0 }
                    .thenByDescending { it.height }
                    .thenByDescending { it.bandwidth }
            ).firstOrNull()
}

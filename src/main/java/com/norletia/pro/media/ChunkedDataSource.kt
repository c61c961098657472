package com.norletia.pro.media

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import java.util.Locale

/**
 * Reads googlevideo media in a series of bounded byte-range requests of at most
 * [chunk] bytes each instead of one open-ended request. Other URLs, and
 * segment (`/sq/`) URLs, pass straight through to the upstream.
 */
class ChunkedDataSource(
    private val up: DataSource,
    private val chunk: Long = CHUNK,
) : DataSource {

    private var spec: DataSpec? = null
    private var chunked = false
    /**
     * -1 equals C.LENGTH_UNSET, which is what open compares against.
     */
    private var want = -1L          // requested length, -1 = unbounded
    private var consumed = 0L
    private var chunkLeft = 0L
    private var total = -1L         // real file length (URL clen / Content-Range), -1 unknown
    private var eof = false
    private var upOpen = false

    override fun addTransferListener(transferListener: TransferListener) =
        up.addTransferListener(transferListener)

    /** Opens the first bounded request and reports the length, never past the known file end. */
    override fun open(dataSpec: DataSpec): Long {
        spec = dataSpec
        consumed = 0L
        chunkLeft = 0L
        eof = false
        val u = dataSpec.uri
        // Segment URLs (`/videoplayback/sq/N/...`) are passed through untouched.
        val fragment = u.path.orEmpty().contains("/sq/")
        chunked = applies(u.host) && u.path.orEmpty().contains("videoplayback") && !fragment &&
            !u.encodedQuery.isNullOrEmpty()
        if (!chunked) {
            // Set before open so that close() still closes the upstream if open throws.
            upOpen = true
            return up.open(dataSpec)
        }
        want = dataSpec.length
        total = totalFromQuery(u.encodedQuery)
        // If the range is already empty, eof is set and the first read returns end of input.
        openNext()                                  // open the first bounded request

        // The requested length, else what remains of the known file, else unset.
        return if (want != C.LENGTH_UNSET.toLong()) want
            else if (total >= 0L) (total - dataSpec.position).coerceAtLeast(0L)
            else C.LENGTH_UNSET.toLong()
    }

    /** Open one `position+consumed … +nextLen` request. nextLen ≤ remaining want/total. */
    private fun openNext(): Boolean {
        val base = spec ?: return false
        val nextLen = nextLen(consumed, want, base.position, total, chunk)
        if (nextLen <= 0L) { eof = true; return false }
        // The subrange offset is relative to the spec's position, so consumed bytes are skipped.
        up.open(base.subrange(consumed, nextLen))
        upOpen = true
        chunkLeft = nextLen
        // Without a clen in the URL, learn the total from the Content-Range header.
        if (total < 0L) {
            total = totalFromContentRange(
                up.responseHeaders.entries.firstOrNull {
                    it.key.equals("Content-Range", true)
                }?.value?.firstOrNull()
            )
        }
        return true
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        // Not chunked: behave exactly like the upstream.
        if (!chunked) return up.read(buffer, offset, length)
        if (length == 0) return 0
        if (eof) return C.RESULT_END_OF_INPUT
        // At a chunk boundary the next range is opened, so the caller sees one continuous stream.
        if (chunkLeft == 0L) {
            closeUp()
            if (!openNext()) return C.RESULT_END_OF_INPUT
        }
        // Reads are clamped so none crosses a chunk end. The toInt is exact because the value is
        // at most length.
        val n = up.read(buffer, offset, minOf(length.toLong(), chunkLeft).toInt())
        // An upstream end before the chunk is used up ends the whole stream.
        if (n == C.RESULT_END_OF_INPUT) {
            closeUp()
            eof = true
            return C.RESULT_END_OF_INPUT
        }
        consumed += n; chunkLeft -= n
        return n
    }

    private fun closeUp() { if (upOpen) { upOpen = false; up.close() } }

    /**
     * The upstream's URI, or the opened spec's URI before the upstream has one.
     */
    override fun getUri(): Uri? = up.uri ?: spec?.uri

    override fun getResponseHeaders(): Map<String, List<String>> = up.responseHeaders

    override fun close() {
        // The finally block resets state even if the upstream close throws.
        try { if (upOpen) { upOpen = false; up.close() } }
        finally { spec = null; eof = false; chunkLeft = 0L }
    }

    companion object {
        /** Carve length: 2 MiB. */
        const val CHUNK = 2L * 1024 * 1024

        fun applies(host: String?): Boolean {
            val h = host?.lowercase(Locale.ROOT) ?: return false
            // Matches the exact host or a subdomain. A host that only ends in the letters without
            // a dot does not match.
            return h == "googlevideo.com" || h.endsWith(".googlevideo.com")
        }

        /**
         * The real file length advertised by a googlevideo URL's `clen` query param,
         * or -1 if absent, unparsable or not positive. [query] is the raw encoded query.
         */
        fun totalFromQuery(query: String?): Long {
            val v = query?.split('&')?.firstOrNull { it.startsWith("clen=") }
                ?.substring("clen=".length)?.toLongOrNull() ?: -1L
            // clen=0, a negative value or non-digits all count as unknown.
            return if (v > 0) v else -1L
        }

        fun totalFromContentRange(v: String?): Long =
            v?.let { Regex("/(\\d+)\\s*$").find(it)?.groupValues?.get(1)?.toLongOrNull() }
                ?: -1L

        /**
         * The next request length: at most [chunk], never past the requested range
         * (want), and never past real EOF when known. Zero once exhausted.
         */
        fun nextLen(consumed: Long, want: Long, position: Long, total: Long, chunk: Long): Long {
            // With chunk 2 MiB, no want, total 5000000, position 0 and consumed 4194304, the
            // result is 805696.
            var len = chunk
            if (want >= 0L) len = minOf(len, want - consumed)
            if (total >= 0L) len = minOf(len, total - position - consumed)
            return len.coerceAtLeast(0L)
        }
    }

    /**
     * Wraps each data source of the [upstream] factory in a [ChunkedDataSource].
     */
    class Factory(
        private val upstream: DataSource.Factory,
        private val chunk: Long = CHUNK,
    ) : DataSource.Factory {
        override fun createDataSource(): DataSource =
            ChunkedDataSource(
                up = upstream.createDataSource(),
                chunk = chunk,
            )
    }
}

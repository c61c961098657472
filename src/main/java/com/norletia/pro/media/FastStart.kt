package com.norletia.pro.media

/**
 * In-place "faststart" remuxer: when `moov` sits after `mdat`, this streams the file with
 * `moov` relocated up front, patching every `stco`/`co64` absolute offset by the exact byte
 * delta — **no re-encode**.
 */
object FastStart {
    /** A top-level box: type, file offset, total size and header length. */
    data class Box(val type: String, val offset: Long, val size: Long, val header: Int)

    /** Parse TOP-LEVEL boxes; returns null when the file can't be read or parsed. */
    fun topLevel(f: java.io.File): List<Box>? = runCatching {
        java.io.RandomAccessFile(f, "r").use { raf ->
            val flen = raf.length()
            val out = ArrayList<Box>()
            var pos = 0L
            val hdr = ByteArray(16)
            while (pos + 8 <= flen) {
                raf.seek(pos); raf.readFully(hdr, 0, 8)
                var size = u32(hdr, 0)
                val type = String(hdr, 4, 4, Charsets.ISO_8859_1)
                var hdrLen = 8
                // Size 1 means a 64-bit size follows the type, making the header 16 bytes.
                if (size == 1L) { raf.readFully(hdr, 8, 8); size = u64(hdr, 8); hdrLen = 16 }
                else if (size == 0L) size = flen - pos
                // A truncated mdat is kept only when it is not the first box.
                if (size < hdrLen || pos + size > flen) {
                    // Bogus or truncated size: only a trailing mdat is accepted, cut at EOF.
                    if (out.isNotEmpty() && type == "mdat") { out.add(Box(type, pos, flen - pos, hdrLen)); break }
                    return@runCatching null
                }
                out.add(Box(type, pos, size, hdrLen)); pos += size
            }
            out
        }
    }.getOrNull()

    /** True when moov is physically AFTER mdat (progressive-unfriendly). */
    fun needsFastStart(boxes: List<Box>): Boolean {
        // moovAt > 0 requires at least one box before moov.
        val moovAt = boxes.indexOfFirst { it.type == "moov" }
        val mdatAt = boxes.indexOfFirst { it.type == "mdat" }
        // Fragmented mp4 (moof present) has no single moov tail; leave untouched.
        return moovAt > 0 && mdatAt in 0..<moovAt && boxes.none { it.type == "moof" }
    }

    /** Already faststart if moov begins before mdat. */
    fun isFastStart(f: java.io.File): Boolean {
        val boxes = topLevel(f) ?: return false
        val moovAt = boxes.indexOfFirst { it.type == "moov" }
        val mdatAt = boxes.indexOfFirst { it.type == "mdat" }
        // A file with moov and no mdat counts as already faststart.
        return moovAt >= 0 && (mdatAt < 0 || moovAt < mdatAt)
    }

    // ── In-memory box tree (only `moov` is materialized) ──
    private class Node(val type: String, val payload: ByteArray?, val children: List<Node>?)

    private val CONTAINERS = setOf("moov", "trak", "mdia", "minf", "stbl")
    // Type tag for trailing container bytes that didn't parse as child boxes; re-emitted as-is.
    private const val RAW = "\u0000raw"

    private fun parse(b: ByteArray, from: Int, to: Int): Node {
        val type = String(b, from + 4, 4, Charsets.ISO_8859_1)
        val size = u32(b, from).toInt()
        // A size of 0 means the box runs to the end of the given range.
        val end = from + (if (size == 0) to - from else size)
        if (type in CONTAINERS) {
            val kids = mutableListOf<Node>()
            var p = from + 8
            while (p + 8 <= end) {
                val s = u32(b, p).toInt()
                // A bogus child size stops child parsing, and the rest is kept as raw bytes.
                if (s < 8 || p + s > end) break
                kids.add(parse(b, p, p + s)); p += s
            }
            // Preserve any trailing bytes that didn't parse as child boxes, so the
            // re-emitted moov keeps exactly its original size — else stco patching de-syncs by that
            // delta and the file is silently corrupt.
            if (p < end) kids.add(Node(RAW, b.copyOfRange(p, end), null))
            return Node(type, null, kids)
        }
        return Node(type, b.copyOfRange(from + 8, end), null)
    }

    private fun maxOffset(n: Node): Long {
        n.children?.let { return it.maxOfOrNull { ch -> maxOffset(ch) } ?: 0L }
        val rpl = n.payload ?: return 0L
        val rp = n.type
        return when (rp) {
                "stco" -> {
                    // Table payload layout: 4 bytes version/flags, a 32-bit entry count at byte 4,
                    // and entries from byte 8.
                    val eRp = u32(rpl, 4).toInt(); var eMx = 0L
                    for (eI in 0 until eRp) { val eO = u32(rpl, 8 + eI * 4); if (eO > eMx) eMx = eO }; eMx
                }
                "co64" -> {
                    val eRp = u32(rpl, 4).toInt(); var eMx = 0L
                    for (eI in 0 until eRp) { val eO = u64(rpl, 8 + eI * 8); if (eO > eMx) eMx = eO }; eMx
                }
                else -> 0L
            }
    }

    /** True when every stco/co64 entry count fits inside its own payload. */
    private fun entriesFit(n: Node): Boolean {
        n.children?.let { return it.all { ch -> entriesFit(ch) } }
        val rpl = n.payload ?: return true
        val width = when (n.type) { "stco" -> 4L; "co64" -> 8L; else -> return true }
        // Keeps the entry loops in maxOffset and emit inside the payload. For example, a 20-byte
        // stco payload allows at most (20-8)/4 = 3 entries.
        return rpl.size >= 8 && u32(rpl, 4) <= (rpl.size - 8) / width
    }

    private fun size(n: Node, upgrade: Boolean): Long {
        n.children?.let { return 8 + it.fold(0L) { a, ch -> a + size(ch, upgrade) } }
        val rpl = n.payload!!
        // Raw trailing bytes carry no header of their own, so they count only their length.
        if (n.type == RAW) return rpl.size.toLong()
        // A promoted table is 8 header + 4 version/flags + 4 count + 8 per entry, e.g. 3 entries
        // give 40 bytes instead of stco's 28.
        if (upgrade && n.type == "stco") { val eRp = u32(rpl, 4); return eRp * 8 + 16L }
        return 8 + rpl.size.toLong()
    }

    fun relocate(moov: ByteArray, oldSize: Long): ByteArray {
        val a = parse(moov, 0, moov.size)
        // A failed require throws IllegalArgumentException, which streamTo catches to fall back to
        // a plain copy.
        require(entriesFit(a)) { "chunk offset table exceeds its box" }
        // Promote when the largest shifted offset would not fit in 32 bits. Moov lands right
        // before mdat, so every mdat offset grows by moov's size.
        val upgrade = maxOffset(a) + oldSize > 0xFFFFFFFFL
        // Promotion to co64 grows moov, so the offset delta is the re-measured moov size.
        return serialize(a, upgrade, if (upgrade) size(a, true) else oldSize)
    }

    private fun w32(d: java.io.ByteArrayOutputStream, v: Long) {
        d.write(((v ushr 24) and 0xFFL).toInt()); d.write(((v ushr 16) and 0xFFL).toInt())
        d.write(((v ushr 8) and 0xFFL).toInt()); d.write((v and 0xFFL).toInt())
    }
    private fun w64(d: java.io.ByteArrayOutputStream, v: Long) { w32(d, v ushr 32); w32(d, v and 0xFFFFFFFFL) }

    private fun emit(upgrade: Boolean, d: java.io.ByteArrayOutputStream, delta: Long, n: Node) {
        // Container sizes are recomputed from the children, so a promoted table inside grows every
        // enclosing header. Containers are always written with an 8-byte header.
        n.children?.let { w32(d, size(n, upgrade)); d.write(n.type.toByteArray(Charsets.ISO_8859_1)); for (a in it) emit(upgrade, d, delta, a); return }
        val rpl = n.payload!!
        if (n.type == RAW) { d.write(rpl); return }
        when {
            // Version/flags are copied, the count is rewritten, and each 32-bit offset is widened
            // to 64 bits before the delta is added. The box size matches size() for the promoted
            // table.
            n.type == "stco" && upgrade -> { val eRp = u32(rpl, 4); w32(d, 16 + 8 * eRp); d.write("co64".toByteArray()); d.write(rpl, 0, 4); w32(d, eRp); for (eI in 0 until eRp.toInt()) w64(d, u32(rpl, 8 + eI * 4) + delta) }
            n.type == "stco" -> { val eRp = u32(rpl, 4); w32(d, 8 + rpl.size.toLong()); d.write("stco".toByteArray()); d.write(rpl, 0, 8); for (eI in 0 until eRp.toInt()) w32(d, u32(rpl, 8 + eI * 4) + delta); d.write(rpl, 8 + eRp.toInt() * 4, rpl.size - 8 - eRp.toInt() * 4) }
            n.type == "co64" -> { val eRp = u32(rpl, 4); w32(d, 8 + rpl.size.toLong()); d.write("co64".toByteArray()); d.write(rpl, 0, 8); for (eI in 0 until eRp.toInt()) w64(d, u64(rpl, 8 + eI * 8) + delta); d.write(rpl, 8 + eRp.toInt() * 8, rpl.size - 8 - eRp.toInt() * 8) }
            else -> { w32(d, 8 + rpl.size.toLong()); d.write(n.type.toByteArray(Charsets.ISO_8859_1)); d.write(rpl) }
        }
    }

    private fun serialize(root: Node, upgrade: Boolean, delta: Long): ByteArray =
        java.io.ByteArrayOutputStream().also { emit(upgrade, it, delta, root) }.toByteArray()

    // ── Orchestration: stream Source (incl. `free`) + relocated moov → final faststart file ──
    /** Writes the faststart version of src to dst; true if it rebuilt, false if it copied src as-is. */
    fun process(src: java.io.File, dst: java.io.File): Boolean =
        dst.outputStream().buffered(1 shl 20).use { streamTo(src, it) }

    /**
     * Write faststart output for [src] to ANY stream. Sequential, only moov is held in memory,
     * fast-paths already-faststart / unparseable files. Returns true if it rebuilt, false if it
     * fell back to a stream copy (output is still correct). The caller owns/closes [out].
     */
    fun streamTo(src: java.io.File, out: java.io.OutputStream, onProgress: (Int) -> Unit = {}): Boolean {
        val boxes = topLevel(src)
        if (boxes == null || !needsFastStart(boxes)) {     // already faststart / unparseable / fragmented
            copyRange(src, 0, src.length(), out, src.length(), 0, onProgress)
            return false
        }
        val moov = boxes.first { it.type == "moov" }
        // moov above the 256 MiB ceiling is not loaded into memory — stream copy instead.
        if (moov.size > (256L shl 20)) { copyRange(src, 0, src.length(), out, src.length(), 0, onProgress); return false }
        // toInt cannot overflow here because of the 256 MiB cap above.
        val m0 = ByteArray(moov.size.toInt())
        java.io.RandomAccessFile(src, "r").use { it.seek(moov.offset); it.readFully(m0) }
        val mdatAt = boxes.indexOfFirst { it.type == "mdat" }
        val m1 = try { relocate(m0, moov.size) } catch (e: IllegalArgumentException) {
            copyRange(src, 0, src.length(), out, src.length(), 0, onProgress); return false
        }
        // The expected output length, used only for progress percentages.
        val total = src.length() - moov.size + m1.size
        var done = 0L
        boxes.forEachIndexed { i, b ->
            if (b.type == "moov") return@forEachIndexed
            // The new moov goes right before the first mdat. Every other box keeps its original
            // order and bytes.
            if (i == mdatAt) { out.write(m1); done += m1.size }
            done = copyRange(src, b.offset, b.size, out, total, done, onProgress)
        }
        out.flush(); onProgress(100); return true
    }

    private fun copyRange(f: java.io.File, from: Long, len: Long, out: java.io.OutputStream, total: Long, done0: Long, onProgress: (Int) -> Unit): Long {
        var done = done0
        java.io.RandomAccessFile(f, "r").use { raf ->
            raf.seek(from); val buf = ByteArray(1 shl 20); var left = len; var last = -1
            while (left > 0) {
                // Stops early at end of file, so the returned count can fall short of len.
                val n = raf.read(buf, 0, minOf(left, buf.size.toLong()).toInt()); if (n < 0) break
                out.write(buf, 0, n); left -= n; done += n
                // Progress is reported only when the percentage changes, and is 0 for an empty
                // total.
                val pct = if (total > 0) (done * 100 / total).toInt() else 0
                if (pct != last) { last = pct; onProgress(pct.coerceIn(0, 100)) }
            }
        }
        return done
    }

    /**
     * Big-endian unsigned reads, returned as Long so values above 2^31 stay positive.
     */
    internal fun u32(b: ByteArray, i: Int): Long =
        ((b[i].toLong() and 0xFF) shl 24) or ((b[i + 1].toLong() and 0xFF) shl 16) or
        ((b[i + 2].toLong() and 0xFF) shl 8) or (b[i + 3].toLong() and 0xFF)

    internal fun u64(b: ByteArray, i: Int): Long = (u32(b, i) shl 32) or u32(b, i + 4)
}

package com.norletia.pro.downloads

import android.content.Context
import java.util.HashSet

/**
 * AV defs that update themselves: live hash and domain feeds plus an offline hash database.
 */
object AvDefs {
    // Malware SHA-256 hash feeds.
    private val FEEDS = listOf(
        "https://feeds.codelake.dev/malicious-hashes.txt",
        "https://raw.githubusercontent.com/romainmarcoux/malicious-hash/main/full-hash-sha256-aa.txt",
        "https://raw.githubusercontent.com/romainmarcoux/malicious-hash/main/full-hash-sha256-ab.txt"
    )
    // Cap on live hashes kept in memory and in av-hashes.txt.
    private const val MAX = 500_000
    // Malicious and phishing domain lists, handed to HarmGuard as its live block list.
    private val URL_FEEDS = listOf(
        "https://malware-filter.gitlab.io/malware-filter/urlhaus-filter-domains.txt",
        "https://malware-filter.gitlab.io/malware-filter/phishing-filter-domains.txt",
        "https://raw.githubusercontent.com/romainmarcoux/malicious-domains/main/full-domains-aa.txt"
    )

    /**
     * Volatile so the swapped-in set is visible to other threads without locking.
     */
    @Volatile private var set: Set<String> = emptySet()   // LIVE set only (in-memory)
    private var dir: java.io.File? = null
    @Volatile var lastInfo: String = "Not updated yet"
    private var app: Context? = null
    /**
     * When the service or its answer is unavailable, the network counts as metered.
     */
    private fun metered(): Boolean = try { (app?.getSystemService(android.net.ConnectivityManager::class.java)?.isActiveNetworkMetered) ?: true } catch (_: Throwable) { true }

    // Live set + offline DB.
    fun has(h: String): Boolean = set.contains(h) || Db.has(h)
    fun count(): Int = set.size + Db.n

    fun init(ctx: Context) {
        dir = ctx.filesDir; app = ctx.applicationContext
        Thread {
            Db.open(ctx)                                             // map the offline DB
            // load the live hash overlay saved by the last update
            try { java.io.File(ctx.filesDir, "av-hashes.txt").let { if (it.exists()) set = it.readLines().filter { x -> x.length == 64 }.toHashSet() } } catch (_: Throwable) {}
            try { lastInfo = java.io.File(ctx.filesDir, "av-defs.txt").readText() } catch (_: Throwable) {}
            // A missing av-hashes.txt has lastModified 0, so the first run always updates;
            // otherwise it updates when the file is over 3 hours old.
            val stale = System.currentTimeMillis() - java.io.File(ctx.filesDir, "av-hashes.txt").lastModified() > 3 * 3600_000L
            if (stale) update()
        }.apply { isDaemon = true; name = "av-defs" }.start()
    }

    fun update(): String {
        val d = dir ?: return "Not ready"
        // The copy means readers keep using the old set until the single swap below.
        var next = HashSet(set)
        val met = metered()
        var listsOk = 0
        var added = 0
        for (u in FEEDS) {
            // Because metered() falls back to true, this feed runs only when the network is known
            // to be unmetered.
            if (met && u.contains("codelake")) continue   // large feed -> skipped on metered networks
            runCatching {
                val c = java.net.URL(u).openConnection() as java.net.HttpURLConnection
                c.connectTimeout = 15000; c.readTimeout = 60000
                c.setRequestProperty("User-Agent", "NxT-PrO-AV")
                if (c.responseCode == 200) {
                    listsOk++
                    c.inputStream.bufferedReader().use { r ->
                        r.lineSequence().forEach { line ->
                            HEX.findAll(line).forEach { m ->
                                val h = m.value.lowercase()   // full 64-char SHA-256; external dups collapse in the set
                                // Counts only hashes not already present, so re-downloading known
                                // hashes adds nothing.
                                if (next.add(h)) added++
                            }
                        }
                    }
                }
                c.disconnect()
            }
        }
        // Download the malicious-domain lists for HarmGuard
        var urlAll = 0
        runCatching {
            val domains = HashSet<String>()
            for (u in URL_FEEDS) {
                runCatching {
                    val c = java.net.URL(u).openConnection() as java.net.HttpURLConnection
                    c.connectTimeout = 15000; c.readTimeout = 60000
                    c.setRequestProperty("User-Agent", "NxT-PrO-AV")
                    if (c.responseCode == 200) {
                        urlAll++
                        c.inputStream.bufferedReader().use { r ->
                            r.lineSequence().forEach { ln ->
                                val l = ln.trim().lowercase()
                                // Skips blank lines, comment lines starting with # or !, lines
                                // with spaces and lines without a dot.
                                if (l.isNotEmpty() && !l.startsWith("#") && !l.startsWith("!") && !l.contains(' ') && l.contains('.'))
                                    domains.add(l.removePrefix("www."))
                            }
                        }
                    }
                    c.disconnect()
                }
            }
            // The block list is replaced only above 1000 domains, so a failed or short download
            // keeps the previous list.
            if (domains.size > 1000) { java.io.File(d, "av-urls.txt").writeText(domains.joinToString("\n")); com.norletia.pro.privacy.HarmGuard.live = domains }
        }
        // Keeps at most MAX entries; which ones survive follows the set's iteration order.
        if (next.size > MAX) next = HashSet(next.toList().takeLast(MAX))
        try { java.io.File(d, "av-hashes.txt").writeText(next.joinToString("\n")) } catch (_: Throwable) {}
        set = next                                       // keeps a growing LIVE overlay at runtime...
        try { app?.let { Db.write(it, next) } } catch (_: Throwable) {}   // ...then folds it into the offline DB
        lastInfo = "Offline DB ${Db.n} (${Db.date}) + live · Updated ${java.text.DateFormat.getDateTimeInstance().format(java.util.Date())} · hash feeds ok $listsOk/${FEEDS.size} · +$added new · ${next.size} live malware hashes · ${com.norletia.pro.privacy.HarmGuard.live.size} bad sites (lists ok $urlAll/${URL_FEEDS.size})"
        runCatching { java.io.File(d, "av-defs.txt").writeText(lastInfo) }
        return lastInfo
    }

    /**
     * Disinfect: copy an infected file into the app's private Quarantine folder, remove
     * infected members from a ZIP or the EICAR test string from a single file, and delete
     * the file if it can't be repaired. Returns a status message.
     */
    @Throws(java.io.IOException::class, java.security.NoSuchAlgorithmException::class)
    fun clean(f: java.io.File, name: String): String {
        val reason = NorletiaAntivirus.check(f, name) ?: return "Already clean"
        // 1) Copy the infected file into the app's private QUARANTINE folder (backup kept).
        val q = java.io.File(dir ?: f.parentFile, "Quarantine").apply { mkdirs() }
            .resolve("${System.currentTimeMillis()}-$name.quarantine")
        // The backup is taken before any change, so step 4's delete still leaves a copy.
        f.copyTo(q, overwrite = true)                       // backup copy

        // 2) ZIP: scrub every infected MEMBER out of the archive
        if (name.endsWith(".zip", true) || (!name.endsWith(".apk", true) && f.isZip())) {
            val removed = ArrayList<String>()
            val out = java.io.File(f.path + ".clean")
            runCatching {
                java.util.zip.ZipFile(f).use { zf ->
                    java.util.zip.ZipOutputStream(java.io.FileOutputStream(out)).use { zo ->
                        for (ze in zf.entries()) {
                            if (ze.isDirectory) continue
                            // Members are unpacked into the Quarantine folder, one at a time, and
                            // deleted after checking.
                            val tmp = java.io.File.createTempFile("avz", null, q.parentFile)
                            zf.getInputStream(ze).use { ins -> tmp.outputStream().use { outs -> ins.copyTo(outs) } }
                            // Each member is checked under its base name, without directories.
                            val hit = NorletiaAntivirus.check(tmp, ze.name.substringAfterLast('/'))
                            if (hit != null) removed.add("${ze.name} ($hit)") else {
                                zo.putNextEntry(java.util.zip.ZipEntry(ze.name))
                                tmp.inputStream().use { ins -> ins.copyTo(zo) }; zo.closeEntry()
                            }
                            tmp.delete()
                        }
                    }
                }
                out.copyTo(f, overwrite = true); out.delete()
                // Success is reported only if the rebuilt archive checks clean; otherwise control
                // falls through to the single-file step.
                if (NorletiaAntivirus.check(f, name) == null)
                    return "Disinfected archive: removed ${removed.size} infected file(s): ${removed.joinToString()}"
            }
        }
        // 3) Single file: strip the EICAR test string, then re-verify
        val bytes = f.readBytes(); val s = String(bytes, Charsets.ISO_8859_1)
        val marker = "X5O!P%@AP[4\\PZX54(P^)7CC)7}\$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!\$H+H*"
        if (s.contains(marker)) {
            f.writeBytes(s.replace(marker, "").toByteArray(Charsets.ISO_8859_1))
            if (NorletiaAntivirus.check(f, name) == null) return "Virus code removed from file"
        }
        // 4) Couldn't repair safely -> remove the bad file, keep only the quarantined backup.
        f.delete()
        return "Could not be repaired safely ($reason) → removed (backup locked in Quarantine)"
    }
    private fun java.io.File.isZip(): Boolean = runCatching {
        // ZIP files begin with the bytes 'P' 'K'; files shorter than 2 bytes or unreadable count
        // as not ZIP.
        inputStream().use { val b = ByteArray(2); it.read(b) == 2 && b[0].toInt() == 0x50 && b[1].toInt() == 0x4b }
    }.getOrDefault(false)

    /**
     * Offline malware-hash database: sorted 32-byte SHA-256 records in av/avdb.bin,
     * memory-mapped and searched with binary search instead of being held in RAM.
     */
    object Db {
        // 32 raw SHA-256 bytes / entry, SORTED, equal-length records => binary search O(log n).
        @Volatile private var buf: java.nio.MappedByteBuffer? = null
        @Volatile private var mappedFile: java.io.RandomAccessFile? = null
        @Volatile var n = 0
        @Volatile var date = ""
        fun file(ctx: Context) = java.io.File(ctx.filesDir, "av/avdb.bin").also { it.parentFile?.mkdirs() }

        fun open(ctx: Context) {
            runCatching {
                // A file under 32 bytes holds no full record; with n = 0 and buf null, has()
                // returns false.
                val f = file(ctx); if (!f.isFile || f.length() < 32) { n = 0; buf = null; return }
                // Release the previous mapping's file before opening the new one.
                mappedFile?.close()
                val raf = java.io.RandomAccessFile(f, "r").also { mappedFile = it }
                buf = raf.channel.map(java.nio.channels.FileChannel.MapMode.READ_ONLY, 0, f.length())
                // Integer division drops a trailing partial record, e.g. 100 bytes gives 3
                // records.
                n = (f.length() / 32).toInt()
                date = runCatching { java.io.File(ctx.filesDir, "av/avdb.date").takeIf { it.isFile }?.readText()?.trim() ?: "" }.getOrDefault("")
            }.onFailure { n = 0; buf = null }
        }

        /** Rebuild the DB from a set of 64-hex SHA-256 strings. */
        @Throws(java.io.IOException::class)
        fun write(ctx: Context, hexes: Collection<String>) {
            val sorted = hexes.asSequence().mapNotNull { h ->
                if (h.length != 64) null else ByteArray(32) { i -> ((Character.digit(h[i * 2], 16) shl 4) or Character.digit(h[i * 2 + 1], 16)).toByte() }
            }.sortedWith { a, b -> for (i in 0..31) { val c = (a[i].toInt() and 0xff) - (b[i].toInt() and 0xff); if (c != 0) return@sortedWith c; }; 0 }.toList()
            val f = file(ctx); val tmp = java.io.File(f.parentFile, "avdb.bin.tmp")
            java.io.FileOutputStream(tmp).use { out -> sorted.forEach { out.write(it) } }
            // The whole file is written to tmp first, then renamed onto avdb.bin.
            tmp.renameTo(f)
            runCatching { java.io.File(ctx.filesDir, "av/avdb.date").writeText(java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date())) }
            // Remap so buf, n and date reflect the file just written.
            open(ctx)
        }

        /** O(log n) binary search over the already-sorted file. True if the 64-hex hash is in the database. */
        fun has(hex: String): Boolean {
            val b = buf ?: return false
            if (hex.length != 64) return false
            val w = ByteArray(32) { ((Character.digit(hex[it * 2], 16) shl 4) or Character.digit(hex[it * 2 + 1], 16)).toByte() }
            var lo = 0; var hi = n - 1; val rec = ByteArray(32)
            while (lo <= hi) {
                // ushr keeps the midpoint non-negative even if lo + hi overflows Int.
                val mid = (lo + hi) ushr 1
                // position() and get() share the buffer's single cursor, so the lock keeps
                // concurrent lookups from reading another caller's record.
                synchronized(this) { b.position(mid * 32); b.get(rec) }
                var cmp = 0
                // This is the unsigned byte order used when write() sorted the file.
                for (i in 0..31) { cmp = (rec[i].toInt() and 0xff) - (w[i].toInt() and 0xff); if (cmp != 0) break }
                when {
                    cmp == 0 -> return true
                    cmp < 0 -> lo = mid + 1
                    else -> hi = mid - 1
                }
            }
            return false
        }
    }
    private val HEX = "\\b[a-f0-9]{64}\\b".toRegex(RegexOption.IGNORE_CASE)
}

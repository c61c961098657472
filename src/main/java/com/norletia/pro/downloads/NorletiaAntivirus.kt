/*
 * Scans a downloaded file for threats and, when one is found, moves it out of the way and shows an
 * alert. gate calls check, which reads up to the first 1 MiB and the last 4 KiB of the file. check
 * then tests the EICAR string, file-name tricks, magic bytes against the claimed extension and
 * script content. Next it calls deep for ransom text, PDF actions, shortcut/HTA content and ZIP
 * entries, and last it hashes the whole file with SHA-256. check returns the first reason it
 * meets, so the order of tests decides which reason is reported. On any reason, gate hands the
 * file to quarantineDl, which needs app to be set first, and throws VirusBlocked; openAnyway later
 * copies the quarantined file out if the user proceeds after a failed scan.
 */
package com.norletia.pro.downloads

import android.content.Context
import android.os.Build
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.ZipFile

/**
 * NorletiaPro Antivirus engine — signature + heuristic + deep content inspection.
 *
 * Detects: EICAR test files, programs (Windows/ELF/DEX/APK) disguised as
 * photo/video/document, macro-laden Office files, exploit PDFs, ransomware
 * notes, script droppers, double extensions, RTL-override spoofing,
 * known-malware SHA-256 hashes, and malicious ZIP contents (double-extension
 * entries, path traversal, zip bombs, EICAR/droppers/ransom notes inside).
 */
object NorletiaAntivirus {

    // ---- Known-bad SHA-256 hashes ----
    private val BAD = setOf(
        "275a021bbfb6489e54d471899f7db9d1663fc695ec2fe2a2c4538aabf651fd0f",
        "25451323ae4ee297fdec20111637fdf63037bdffe0668be12b3cc47fc8c6ba09"
    )
    /**
     * Matched as a plain substring of ISO-8859-1 text from the head, the tail and small archive
     * entries; the backslash and dollar sequences are Kotlin escapes, not extra characters.
     */
    const val EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}\$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!\$H+H*"

    // ---- Heuristic regexes ----
    private val SAFE_EXT = Regex("\\.(pdf|jpe?g|png|gif|webp|bmp|mp4|mkv|webm|mov|avi|mp3|m4a|aac|wav|ogg|flac|txt|csv|docx?|xlsx?|pptx?|svg|ico)$", RegexOption.IGNORE_CASE)
    /**
     * Needs a document/media extension, optional whitespace, then a program extension at the very
     * end, so "invoice.pdf .exe" matches but "a.pdf.exe.txt" does not.
     */
    private val DOUBLE = Regex("\\.(pdf|jpe?g|png|docx?|xlsx?|mp4|mp3|txt|zip)\\s*\\.(exe|scr|com|pif|bat|cmd|vbs|js|hta|ps1|lnk|apk)$", RegexOption.IGNORE_CASE)
    private val SCRIPT = Regex("\\.(js|jse|vbs|vbe|wsf|hta|ps1|bat|cmd|sh)$", RegexOption.IGNORE_CASE)
    /**
     * The [^\n]{0,80} and {0,40} gaps keep each pair on one line and close together, e.g. "curl -s
     * x | sh" matches, while curl and sh on separate lines do not.
     */
    private val DROPPER = Regex("(powershell[^\\n]{0,80}(-enc|downloadstring|iex)|wscript\\.shell|frombase64string\\(|invoke-expression|certutil[^\\n]{0,40}-decode|bitsadmin[^\\n]{0,40}/transfer|curl[^\\n]{0,80}\\|\\s*(ba)?sh|wget[^\\n]{0,80}&&\\s*chmod \\+x)", RegexOption.IGNORE_CASE)
    private val RANSOM = Regex("(YOUR FILES (HAVE BEEN|ARE) ENCRYPTED|All of your files have been encrypted|\\.onion/\\S{0,40}(decrypt|payment))", RegexOption.IGNORE_CASE)
    /**
     * Case-sensitive, unlike the other patterns: /Launch or /EmbeddedFile followed within 400
     * chars by /OpenAction or /AA, or /OpenAction, then /JavaScript within 200, then eval,
     * unescape or util.printf within 800.
     */
    private val PDFX = Regex("/(Launch|EmbeddedFile)[\\s\\S]{0,400}/(OpenAction|AA)|/OpenAction[\\s\\S]{0,200}/JavaScript[\\s\\S]{0,800}(eval|unescape|util\\.printf)")
    /**
     * Applied only when the name ends in .lnk or .hta (see deep).
     */
    private val LNKHTA = Regex("(powershell|cmd\\.exe|mshta|wscript|rundll32|regsvr32|ActiveXObject|WScript\\.Shell)", RegexOption.IGNORE_CASE)

    // magic-byte signatures
    private fun magic(b: ByteArray, n: Int): String? = when {
        // n guards every index read; the PK case only counts when the decoded bytes contain
        // AndroidManifest.xml, so a plain ZIP or Office file yields null here.
        n >= 2 && b[0] == 'M'.code.toByte() && b[1] == 'Z'.code.toByte() -> "Windows executable"
        n >= 4 && b[0] == 0x7F.toByte() && b[1] == 'E'.code.toByte() && b[2] == 'L'.code.toByte() && b[3] == 'F'.code.toByte() -> "ELF executable"
        n >= 4 && b[0] == 'd'.code.toByte() && b[1] == 'e'.code.toByte() && b[2] == 'x'.code.toByte() && b[3] == '\n'.code.toByte() -> "Android DEX code"
        n >= 4 && b[0] == 'P'.code.toByte() && b[1] == 'K'.code.toByte() && String(b, 0, n, Charsets.ISO_8859_1).contains("AndroidManifest.xml") -> "Android APK"
        else -> null
    }

    /** Returns a threat reason, or null if clean. */
    fun check(f: File, name: String): String? {
        val size = f.length()
        // Both caps keep the toInt conversions in range; a 3,000-byte file gets a 3,000-byte head
        // and tail, a 10,485,760-byte file a 1 MiB head and a tail read from offset 10,481,664.
        val head = ByteArray(minOf(size, 1_048_576L).toInt())
        val tail = ByteArray(minOf(size, 4096L).toInt())
        RandomAccessFile(f, "r").use { raf ->
            raf.readFully(head)
            // maxOf keeps the seek at 0 when the file is smaller than the tail, so the tail then
            // repeats the whole file.
            raf.seek(maxOf(0L, size - tail.size)); raf.readFully(tail)
        }
        // ISO-8859-1 maps each byte to exactly one char, so no byte is lost or merged before the
        // substring and regex tests.
        val hs = String(head, Charsets.ISO_8859_1); val hasEicar = hs.contains(EICAR) || String(tail, Charsets.ISO_8859_1).contains(EICAR)
        if (hasEicar) return "EICAR test virus signature"
        // Name checks use the caller's name argument, not f.name.
        if (name.contains('\u202e') || name.contains('\u202d')) return "Right-to-left override in file name"
        if (DOUBLE.containsMatchIn(name)) return "Double extension ($name)"

        // head.size is passed as n, so files shorter than a signature never match it.
        val mg = magic(head, head.size)
        // A program whose file name claims a harmless media/document type.
        if (mg != null && SAFE_EXT.containsMatchIn(name)) return "$mg disguised as .${name.substringAfterLast('.')}"

        // The dropper test needs a script extension and searches only the head text.
        if (SCRIPT.containsMatchIn(name) && DROPPER.containsMatchIn(hs)) return "Script dropper pattern (download + execute)"
        // Returning from inside let exits check with deep's reason.
        deep(f, name, hs)?.let { return it }

        // signature hash scan
        val md = MessageDigest.getInstance("SHA-256")
        // Streams the full file in 64 KiB chunks, so file size does not change memory use; read
        // returns -1 at the end, which ends the loop.
        f.inputStream().buffered(65536).use { ins -> val buf = ByteArray(65536); while (true) { val k = ins.read(buf); if (k <= 0) break; md.update(buf, 0, k) } }
        // Two lowercase hex digits per byte give the 64-char form used in BAD; the reason shows
        // only the first 12 chars.
        val hex = md.digest().joinToString("") { "%02x".format(it) }
        if (hex in BAD || AvDefs.has(hex)) return "Known malware hash ${hex.take(12)}"
        return null
    }

    /**
     * txt is the head text only, so every pattern here sees at most the first 1 MiB.
     */
    private fun deep(f: File, name: String, txt: String): String? {
        if (RANSOM.containsMatchIn(txt)) return "Ransomware note / payload"
        if (name.endsWith(".pdf", true) && PDFX.containsMatchIn(txt)) return "PDF exploit (auto-runs JavaScript / launches embedded file)"
        if (Regex("\\.(lnk|hta)$", RegexOption.IGNORE_CASE).containsMatchIn(name) && LNKHTA.containsMatchIn(txt)) return "Malicious shortcut / HTA dropper"
        // ZIP content scanning (covers .zip/.jar/.docx/.apk/.epub/.xpi…)
        if (txt.length > 2 && txt[0] == 'P' && txt[1] == 'K') {
            // Any failure opening or reading the archive is swallowed, so this block then gives no
            // reason and check continues to the hash scan.
            try {
                ZipFile(f).use { zip ->
                    var total = 0L; var entries = 0
                    for (e in zip.entries()) {
                        // Entries after the 4000th are not inspected.
                        if (++entries > 4000) break
                        // An unknown entry size is -1 and adds nothing to the total.
                        total += if (e.size > 0) e.size else 0
                        // Integer ratio: a 209,715,200-byte entry stored in 102,400 bytes gives
                        // 2048, which is over 1000 and over 100 MiB, so it is flagged; the running
                        // total trips at 8 GiB of declared size.
                        if (total > 8_589_934_592L || (e.compressedSize > 0 && e.size / e.compressedSize > 1000 && e.size > 104_857_600)) return "Possible archive bomb (extreme compression)"
                        val en = e.name
                        if (en.contains('\u202e') || en.contains('\u202d')) return "Archive entry with right-to-left override: $en"
                        if (DOUBLE.containsMatchIn(en)) return "Double-extension program inside archive: $en"
                        // Flags absolute entries and any "../" segment.
                        if (en.startsWith("/") || en.contains("../")) return "Path-traversal archive entry: $en"
                        // Uses the outer file name, so vbaProject.bin is only flagged inside
                        // .docx/.xlsx/.pptx names.
                        if (Regex("\\.(docx|xlsx|pptx)$", RegexOption.IGNORE_CASE).containsMatchIn(name) && en.endsWith("vbaProject.bin", true)) return "Hidden macro inside Office document (macro malware)"
                        // inspect small suspicious-looking entries
                        if (e.isDirectory || e.size < 0 || e.size > 4_194_304) continue
                        // After skipping directories, unknown sizes and entries over 4 MiB,
                        // content is read only for script, .com/.txt/.exe/.lnk/.hta names or names
                        // containing "eicar".
                        if (SCRIPT.containsMatchIn(en) || Regex("\\.(com|txt|exe|lnk|hta)$|eicar", RegexOption.IGNORE_CASE).containsMatchIn(en)) {
                            val c = zip.getInputStream(e).use { it.readBytes() }; val cs = String(c, Charsets.ISO_8859_1)
                            if (cs.contains(EICAR)) return "EICAR test virus inside archive ($en)"
                            // The dropper test again needs a script-named entry, while EICAR and
                            // ransom text count in any entry read.
                            if (SCRIPT.containsMatchIn(en) && DROPPER.containsMatchIn(cs)) return "Script dropper inside archive ($en)"
                            if (RANSOM.containsMatchIn(cs)) return "Ransomware note inside archive ($en)"
                        }
                    }
                }
            } catch (_: Throwable) { /* corrupt zip — ignore here */ }
        }
        return null
    }

    // ---------- file identification & plain-English threat info ----------

    /** Human "real" type of a file from its magic bytes (independent of the
     *  filename, so a renamed program is identified by what it really is). */
    fun kindOf(f: File, name: String): String {
        // Only the first 16 bytes are read; n is -1 for an empty file, so every has() fails and
        // the extension fallback is used.
        val h = ByteArray(16)
        return try {
            val n = f.inputStream().use { it.read(h) }
            // has() compares only bytes actually read, e.g. "ftyp" at offset 4 needs n >= 8.
            fun has(off: Int, s: String) = n >= off + s.length && String(h, off, s.length, Charsets.ISO_8859_1) == s
            when {
                has(0, "MZ") -> "Windows program"
                has(0, "\u007fELF") -> "Linux/Android program (ELF)"
                has(0, "dex\n") -> "Android code (DEX)"
                has(0, "PK\u0003\u0004") -> if (name.endsWith(".apk", true)) "Android app (APK)" else "ZIP archive / Office document"
                has(0, "%PDF") -> "PDF document"
                has(4, "ftyp") -> "MP4 / MOV media"
                has(0, "Rar!") -> "RAR archive"
                has(0, "\u0089PNG") -> "PNG image"
                // Fallback: "Photo.JPG" gives ".jpg", and a name without a dot gives ".file".
                n >= 3 && h[0] == 0xFF.toByte() && h[1] == 0xD8.toByte() -> "JPEG image"
                else -> "." + name.substringAfterLast('.', "file").lowercase()
            }
        } catch (_: Throwable) { "Unknown" }
    }

    /** Friendly threat name + simple description for an internal reason. */
    fun describe(reason: String): Pair<String, String> = when {
        // First match wins, so "EICAR test virus inside archive" is the EICAR case, "Archive entry
        // with right-to-left override" is a disguised program, and "Could not scan",
        // path-traversal and archive-bomb reasons fall to the last case.
        reason.contains("EICAR") -> "Test virus (EICAR)" to "Harmless antivirus test file — blocked like a real virus."
        reason.contains("Ransom", true) -> "Ransomware" to "Encrypts your files and demands money."
        reason.contains("macro", true) -> "Macro malware" to "Office file that runs hidden code and installs trojans."
        reason.contains("PDF exploit") -> "Exploit document" to "Tries to run code through the PDF reader."
        reason.contains("disguised", true) || reason.contains("Double") || reason.contains("right-to-left", true) -> "Disguised program" to "A program pretending to be a photo/video/document."
        reason.contains("dropper", true) || reason.contains("shortcut", true) -> "Trojan dropper" to "Downloads and runs more malware (stealers, spyware, ransomware)."
        reason.contains("hash") -> "Known malware" to "Matched a known malware fingerprint."
        else -> "Suspicious file" to "May harm your device or data."
    }

    /** Scan + neutralize. Returns normally if safe, throws VirusBlocked if a
     *  threat is found (file is quarantined, or deleted if that fails). */
    fun gate(f: File, name: String) {
        // A scan that throws becomes a reason too, so an unreadable file is blocked rather than
        // passed.
        val reason = try { check(f, name) } catch (t: Throwable) { "Could not scan (${t.javaClass.simpleName})" }
        if (reason != null) {
            // Move the file into app-private Quarantine and show a security
            // alert; if that fails, delete it.
            if (!quarantineDl(f, name, reason)) runCatching { f.delete() }
            // Thrown whether quarantine succeeded, the delete succeeded or both failed.
            throw VirusBlocked(reason)
        }
    }

    /**
     * Volatile so a context set on one thread is seen by scanning threads; while null,
     * quarantineDl returns false and gate deletes the file.
     */
    @Volatile
    var app: Context? = null

    /** Move the blocked download into app-private Quarantine (not in the public
     *  Downloads folder) + save metadata and show an alert. */
    private fun quarantineDl(f: File, name: String, reason: String): Boolean {
        return try {
            val c = app ?: throw IllegalStateException("no ctx")
            val dir = java.io.File(c.filesDir, "quarantine").apply { mkdirs() }
            val ts = System.currentTimeMillis()
            // Every char outside A-Z, a-z, 0-9, ".", "_" and "-" becomes "_", so "my file (1).pdf"
            // becomes "<ts>_my_file__1_.pdf"; the timestamp prefix separates repeated names.
            val base = "${ts}_" + name.replace(Regex("[^A-Za-z0-9._-]"), "_").take(80)
            val q = java.io.File(dir, "$base.q")
            // If rename fails, the bytes are copied and the source deleted.
            if (!f.renameTo(q)) { f.inputStream().use { i -> q.outputStream().use { o -> i.copyTo(o) } }; f.delete() }
            val meta = java.io.File(dir, "$base.json")
            meta.writeText(org.json.JSONObject().put("name", name).put("path", "").put("threat", reason).toString())
            val (threat, explain) = describe(reason)
            val size = q.length()
            // Under 1 MiB shows whole KB with a floor of 1 (300 bytes gives "1 KB", 5,000 gives "4
            // KB"); 3,145,728 bytes gives "3.0 MB", with Locale.US fixing the decimal point.
            val sizeS = if (size < 1_048_576) "${maxOf(1L, size / 1024)} KB" else "%.1f MB".format(Locale.US, size / 1_048_576.0)
            // Changes the message text, and only then does onProceed do anything.
            val couldNotScan = reason.startsWith("Could not scan")
            val msg = "File: ${name.take(80)}\n" +
                "Type: ${kindOf(q, name)} · $sizeS\n" +
                "Detected: " + (if (couldNotScan) "—" else "$threat — $reason") + "\n" +
                "Scan result: " + (if (couldNotScan) "Unverified (the file could not be scanned) — not marked safe" else explain) +
                "\n\nNorleTia basic on-device check (signatures, known-malware hashes, file-type and script heuristics) — not a full antivirus engine. " +
                "The file is held in Quarantine and was not opened. Back keeps it there (Download Safety Check › Quarantine)."
            // The alert is posted to the main looper, so this method returns true before the alert
            // is shown.
            val h = android.os.Handler(android.os.Looper.getMainLooper())
            h.post {
                com.norletia.pro.privacy.HarmGuard.show(
                    com.norletia.pro.privacy.HarmGuard.Alert(
                        "NorleTia Security Alert",
                        msg, "", com.norletia.pro.privacy.HarmGuard.Kind.MALWARE, couldNotScan,
                        onProceed = { if (couldNotScan) Thread { openAnyway(c, q, meta, name) }.start() },
                        download = true, quarantine = true,
                        onDelete = {
                            Thread {
                                // Deletion runs off the main thread; success is judged by q alone
                                // and reported back through h.
                                q.delete(); meta.delete(); val gone = !q.exists()
                                h.post { android.widget.Toast.makeText(c, if (gone) "File deleted" else "Could not delete the file", android.widget.Toast.LENGTH_SHORT).show() }
                            }.start()
                        }
                    )
                )
            }
            // Any exception before this point returns false, which makes gate delete the original.
            true
        } catch (_: Throwable) { false }
    }

    /** Copy the quarantined file to public Downloads/NorletiaPro without opening it. */
    private fun openAnyway(c: android.content.Context, q: java.io.File, meta: java.io.File, name: String) {
        try {
            val cr = c.contentResolver
            // MIME type comes from the extension of name, with application/octet-stream when
            // unknown.
            val mime = android.webkit.MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase()) ?: "application/octet-stream"
            // On Android 10 and later the copy goes through MediaStore into a subfolder of
            // Downloads; a null insert or stream throws and ends in the error toast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val v = android.content.ContentValues().apply {
                    put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, name)
                    put(android.provider.MediaStore.MediaColumns.MIME_TYPE, mime)
                    put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, android.os.Environment.DIRECTORY_DOWNLOADS + "/NorletiaPro")
                }
                val uri = cr.insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, v)!!
                cr.openOutputStream(uri)!!.use { o -> q.inputStream().use { it.copyTo(o) } }
            } else {
                @Suppress("DEPRECATION")
                val dir = java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), "NorletiaPro").apply { mkdirs() }
                val out = java.io.File(dir, name)
                // Rejects names whose canonical path leaves dir, e.g. "../x.apk".
                if (!out.canonicalPath.startsWith(dir.canonicalPath + java.io.File.separator)) {
                    throw java.io.IOException("Invalid file name: $name")
                }
                q.inputStream().use { i -> out.outputStream().use { o -> i.copyTo(o) } }
                androidx.core.content.FileProvider.getUriForFile(c, c.packageName + ".fileprovider", out)
            }
            // Quarantine copy and metadata are removed only after the copy succeeded.
            q.delete(); meta.delete()
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                android.widget.Toast.makeText(c, "Saved to Download/NorletiaPro (not opened): $name", android.widget.Toast.LENGTH_LONG).show()
            }
        } catch (e: Throwable) {
            // On any failure the quarantined file and its metadata stay in place.
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                android.widget.Toast.makeText(c, "Could not open: " + (e.message ?: ""), android.widget.Toast.LENGTH_LONG).show()
            }
        }
    }
}

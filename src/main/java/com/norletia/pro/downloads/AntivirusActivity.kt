/*
 * Provides a screen that checks picked files, picked folder trees and installed app packages with
 * NorletiaAntivirus.check, then lets the user delete, uninstall, quarantine or restore what was
 * flagged. Picker results arrive in onActivityResult and go either to a one-file check of a cached
 * copy or to deviceScan, which sends every file through scanFile via walk (real paths) or walkTree
 * (document trees). Scans run on plain background threads that share the synchronized hits list
 * with the UI thread and stop once onDestroy sets the volatile cancelled flag. showHits turns a
 * snapshot of hits into buttons that call delete or quarantine. Quarantined files sit in a private
 * folder as a .q data file plus a .json metadata file, which showQuarantine and restore read back.
 */
package com.norletia.pro.downloads

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import java.io.File
import java.util.Collections

/**
 * 🛡️ Download safety screen — one place for:
 *  • Checking a file or a folder on demand
 *  • Scanning parts of the device and installed apps
 *  • Quarantine with restore
 *  • Status + manual definition updates
 * This is a basic on-device multi-signal check (NorletiaAntivirus), NOT a full antivirus.
 */
class AntivirusActivity : Activity() {

    private lateinit var defs: TextView
    private lateinit var out: TextView
    private lateinit var hitsBox: LinearLayout
    /**
     * Written by scan threads and read by the UI thread; showHits copies it under its own lock
     * before building views, so a running scan cannot change the list mid-iteration.
     */
    private val hits = Collections.synchronizedList(mutableListOf<Hit>())
    /**
     * Which of file, doc and pkg is set decides the action: pkg means uninstall, file means a
     * direct File delete, doc means a DocumentsContract delete, and none set leaves nothing to act
     * on.
     */
    data class Hit(val label: String, val threat: String, val file: File? = null, val doc: Uri? = null, val pkg: String? = null)

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Base padding of 12 dp converted to pixels, e.g. density 2.0 gives 24 px; the root layout
        // uses twice and three times this value.
        val p = (12 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(p * 2, p * 3, p * 2, p)
        }
        tv(p, root, "🛡️ Download Safety Check", 22f)
        tv(p, root, "A basic on-device check of downloaded files: known-malware hashes (updated every 6 h), file-type and script heuristics, archive / macro / PDF checks. It is not a full antivirus. Every download is checked before it is saved.", 13f)
        defs = tv(p, root, "${AvDefs.lastInfo} · ${AvDefs.count()} hashes loaded", 13f)
        Button(this).apply {
            text = "🔄 Update definitions now"
            setOnClickListener {
                defs.text = "Updating…"
                // The update blocks, so it runs off the UI thread, and only the returned status
                // text is posted back to the label.
                Thread { val s = AvDefs.update(); runOnUiThread { defs.text = s } }.start()
            }
        }.also { root.addView(it) }
        Button(this).apply {
            text = "📁 Check a folder…"
            // Request code 3 makes onActivityResult hand the chosen tree to deviceScan instead of
            // the single-file path.
            setOnClickListener { startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 3) }
        }.also { root.addView(it) }

        Button(this).apply { text = "📂 Check a file"; setOnClickListener { pick(1) } }
            .also { root.addView(it) }

        out = tv(p, root, "", 15f)
        hitsBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(hitsBox)
        Button(this).apply {
            text = "🗄 Quarantine (restore files)"
            setOnClickListener { showQuarantine() }
        }.also { root.addView(it) }
        setContentView(ScrollView(this).apply { addView(root) })
        // Action bar calls are wrapped because the bar can be missing or reject these settings;
        // failure only loses the close icon.
        try {
            actionBar?.setDisplayHomeAsUpEnabled(true)
            actionBar?.setHomeAsUpIndicator(android.R.drawable.ic_menu_close_clear_cancel)
            actionBar?.setHomeActionContentDescription("Close")
        } catch (_: Throwable) {}
    }

    /**
     * Adds the new TextView to root and also returns it, so callers can keep a reference for later
     * text updates (defs, out).
     */
    private fun tv(p: Int, root: LinearLayout, s: String, size: Float = 15f) =
        TextView(this).apply { text = s; textSize = size; setPadding(0, p / 2, 0, p / 2); root.addView(this) }

    private fun pick(rc: Int) = startActivityForResult(
        Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*"), rc
    )

    @Suppress("DEPRECATION")
    override fun onActivityResult(rc: Int, res: Int, data: Intent?) {
        super.onActivityResult(rc, res, data)
        // A cancelled picker returns no data Uri, so nothing happens.
        val uri = data?.data ?: return
        // A folder tree is scanned with no storage parts selected, so deviceScan skips its
        // permission branch and only walks the tree.
        if (rc == 3) { deviceScan(emptyList(), uri); return }
        if (rc == 2)
            try { contentResolver.takePersistableUriPermission(
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            } catch (_: Throwable) {}
        out.text = if (rc == 1) "Scanning…" else "Cleaning…"
        Thread {
            // The document is copied to a cache file because the checker takes a File;
            // System.nanoTime keeps names of concurrent scans apart, and the finally block deletes
            // the copy on every path.
            val tmp = File(cacheDir, "avscan-${System.nanoTime()}")
            val msg = try {
                // Falls back to "file" when the provider has no display name or returns no row.
                val name = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: "file"
                // A null stream from the provider throws here and ends up as the "Failed: …"
                // message through the outer catch.
                contentResolver.openInputStream(uri)!!.use { inp -> tmp.outputStream().use { inp.copyTo(it) } }
                if (rc == 1) {
                    val m = NorletiaAntivirus.check(tmp, name)
                    if (m != null) {
                        // The hit points at the picked document Uri, not the temp copy, because
                        // the copy is deleted in the finally block before the user can act on it.
                        hits.clear(); hits.add(Hit(name, m, doc = uri))
                        runOnUiThread { showHits() }
                        val (cat, adv) = NorletiaAntivirus.describe(m)
                        "⛔ $name: $m\n$cat — $adv"
                    } else "✅ $name is clean"
                } else {
                    val cleaned = AvDefs.clean(tmp, name)
                    when {
                        cleaned.startsWith("Already") -> "✅ $name: already clean"
                        tmp.exists() -> {
                            contentResolver.openOutputStream(uri, "wt")!!.use { out -> tmp.inputStream().use { it.copyTo(out) } }
                            "✅ $name: $cleaned"
                        }
                        else -> {
                            val removed = try { DocumentsContract.deleteDocument(contentResolver, uri) } catch (_: Throwable) { false }
                            "🧹 $name: $cleaned" + (if (removed) "" else "\n(Android did not allow deleting the original — please delete it yourself.)")
                        }
                    }
                }
            } catch (e: Throwable) { "Failed: ${e.message}" } finally { tmp.delete() }
            // The result text is built on the worker thread, but only the UI thread touches the
            // view.
            runOnUiThread { out.text = msg }
        }.start()
    }

    private val PARTS = listOf(
        "Installed apps (APKs)", "Download", "DCIM / Pictures", "Documents",
        "WhatsApp / Telegram media", "Music / Movies", "Rest of internal storage"
    )

    private fun chooseParts() {
        val checked = BooleanArray(PARTS.size) { it < 2 }   // default: apps + Download
        AlertDialog.Builder(this).setTitle("Scan which parts?")
            .setMultiChoiceItems(PARTS.toTypedArray(), checked) { _, i, on -> checked[i] = on }
            .setPositiveButton("Scan") { _, _ -> deviceScan(checked.indices.filter { checked[it] }, null) }
            .setNegativeButton("Cancel", null).show()
    }

    /**
     * Below API 30 direct file paths are readable with the normal storage permission; from API 30
     * on, this needs all-files access.
     */
    private fun allFiles() =
        android.os.Build.VERSION.SDK_INT < 30 || android.os.Environment.isExternalStorageManager()

    /**
     * parts holds indices into PARTS (0 apps, 1–5 named folder groups, 6 the rest of storage) and
     * via is an optional document tree. Without all-files access, storage parts cannot be walked
     * by path, so the method asks for a permission, opens the tree picker whose result re-enters
     * here with via set, and continues only for the app part.
     */
    private fun deviceScan(parts: List<Int>, via: Uri?) {
        // File access: if a storage part is selected and there is no all-files access, ask for the
        // storage permission and let the user pick the folder through the system picker instead.
        if (parts.any { it > 0 } && !allFiles() && via == null) {
            // (A) ask for the real storage permission the normal way
            if (android.os.Build.VERSION.SDK_INT < 33) {
                try {
                    if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                        requestPermissions(arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE), 7)
                } catch (_: Throwable) {}
            } else {
                try {
                    val perms = arrayOf(
                        android.Manifest.permission.READ_MEDIA_IMAGES,
                        android.Manifest.permission.READ_MEDIA_AUDIO
                    )
                    if (perms.any { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED })
                        requestPermissions(perms, 7)
                } catch (_: Throwable) {}
            }
            // (B) and also let them pick the folder directly (Download preselected)
            out.text = "Pick the folder to scan (Download is selected) and tap \"Use this folder\" → \"Allow\"."
            try {
                startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).putExtra(
                    DocumentsContract.EXTRA_INITIAL_URI,
                    Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload")
                ), 3)
            } catch (_: Throwable) {}
            // When apps are also selected the scan still runs, but allFiles() is false, so the
            // folder walks below are skipped and only APKs are checked.
            if (!parts.contains(0)) return   // part 0 (apps) can run without it
        }
        // Reset here so a scan started after an earlier cancel is not stopped at once.
        cancelled = false
        out.text = "Scanning…"; hits.clear(); hitsBox.removeAllViews()
        // A fresh Scan per run holds the counters that scanFile updates from the worker thread.
        val sc = Scan()
        Thread {
            try {
                val root = android.os.Environment.getExternalStorageDirectory()
                // parts: 0 Apps, 1 Download, 2 Media, 3 Documents, 4 WhatsApp+Telegram, 5 Music/Movies, 6 rest
                val groups = mapOf(
                    1 to dirs(root, "Download"),
                    2 to dirs(root, "DCIM", "Pictures"),
                    3 to dirs(root, "Documents"),
                    4 to dirs(root, "WhatsApp", "Android/media/com.whatsapp", "Telegram", "Android/media/org.telegram.messenger"),
                    5 to dirs(root, "Music", "Movies")
                )
                if (0 in parts) {
                    val pm = packageManager
                    // Each installed app's base APK at sourceDir is checked; the "app " label
                    // prefix is what scanFile uses to record the hit as an uninstall target.
                    for (ai in pm.getInstalledApplications(0)) {
                        for (p in listOfNotNull(ai.sourceDir))
                            scanFile(sc, File(p), "app ${ai.packageName}")
                    }
                }
                // Walk the requested folders when there is all-files access.
                if (allFiles()) {
                    for (g in parts.filter { it in 1..5 })
                        // The !! cannot fail because the filter keeps only 1..5, which are exactly
                        // the map's keys.
                        for (d in groups[g]!!) if (d.exists()) walk(sc, d, 0, emptySet())
                    // Walks the whole storage root while skipping the group folders by exact
                    // absolute path, e.g. <root>/Download and <root>/DCIM are left out even when
                    // their own parts were not picked.
                    if (6 in parts) walk(sc, root, 0, groups.values.flatten().map { it.absolutePath }.toSet())
                }
                if (via != null)
                    // Starts at the tree's root document id; walkTree recurses through child
                    // documents from there.
                    walkTree(sc, via, contentResolver, DocumentsContract.getTreeDocumentId(via), 0)
            } catch (e: Throwable) { sc.bad.add("Error: ${e.message}") }
            val msg = "Scan done: ${sc.checked} files checked · ${sc.bad.size} threat(s)" +
                (if (sc.bad.isEmpty()) "\n✅ Nothing found" else "\n" + sc.bad.take(200).joinToString("\n"))
            runOnUiThread { out.text = msg; showHits() }
        }.start()
    }

    /**
     * checked counts files that were fully checked, lastUi is the time of the last progress
     * update, and bad collects one text line per threat or failure.
     */
    private class Scan { var checked = 0; var lastUi = 0L; val bad = java.util.ArrayList<String>() }

    private fun scanFile(sc: Scan, f: File, label: String) {
        // Skips anything that is not a regular file and anything over 300 MiB (314,572,800 bytes),
        // so those files are not counted.
        if (cancelled || !f.isFile || f.length() > 300 * 1024 * 1024) return
        sc.checked++
        try {
            NorletiaAntivirus.check(f, f.name)?.let {
                sc.bad.add("⛔ $label: $it")
                // The label prefix and the path decide the Hit type: "app x" becomes an uninstall
                // hit for package x; a file under cacheDir is a temp copy that walkTree points at
                // the real document afterwards; any other file becomes a direct delete target.
                hits.add(when {
                    label.startsWith("app ") -> Hit(label, it, pkg = label.removePrefix("app "))
                    f.absolutePath.startsWith(cacheDir.absolutePath) -> Hit(label, it)   // temp cache copy from a SAF scan
                    else -> Hit(label, it, file = f)
                })
            }
        } catch (e: Throwable) { sc.checked--; sc.bad.add("⚠️ $label: could not be checked (${e.message})") }
        val now = System.currentTimeMillis()
        // Progress reaches the UI at most once every 400 ms, e.g. a file finished 250 ms after the
        // last update shows nothing; n is copied first so the posted text uses the count at this
        // moment.
        if (now - sc.lastUi > 400) { sc.lastUi = now
            val n = sc.checked
            runOnUiThread { out.text = "Scanning… $n files · ${sc.bad.size} threats\n$label" }
        }
    }

    // cancel an in-flight scan when the screen is closed
    @Volatile private var cancelled = false

    // walk real storage, skipping the top-level Android folder, capped depth.
    // `skip` = folders that belong to the other parts, so the rest-of-storage walk leaves them out.
    private fun walk(sc: Scan, f: File, d: Int, skip: Set<String>) {
        // Depth is capped at 14 levels below the start folder; deeper folders are not scanned.
        if (cancelled || d > 14) return
        // listFiles returns null for unreadable or missing folders, which ends this branch
        // quietly.
        val kids = f.listFiles() ?: return
        for (k in kids) {
            if (k.absolutePath in skip) continue
            if (k.isDirectory) {
                // The d == 0 test applies to the start of every walk, so a folder named Android
                // directly inside Download is skipped too, not only the one at the storage root.
                if (k.name == "." || (d == 0 && k.name == "Android")) continue
                walk(sc, k, d + 1, skip)
            } else scanFile(sc, k, k.absolutePath)
        }
    }
    /**
     * Maps relative names to Files under root; they need not exist, which is why callers check
     * exists().
     */
    private fun dirs(root: File, vararg rel: String) = rel.map { File(root, it) }

    // walk a SAF document tree
    private fun walkTree(sc: Scan, tree: Uri, cr: ContentResolver, docId: String, depth: Int) {
        // Same 14-level cap as walk, counted from the picked tree.
        if (cancelled || depth > 14) return
        val kids = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId)
        cr.query(kids, arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.COLUMN_SIZE
        ), null, null, null)?.use { c ->
            while (c.moveToNext()) {
                val did = c.getString(0); val name = c.getString(1) ?: "file"
                // Folders are found by their MIME type, not a flag, and recurse with the same tree
                // Uri.
                if (c.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR) walkTree(sc, tree, cr, did, depth + 1)
                else if (c.getLong(3) <= 300 * 1024 * 1024) {
                    // Each document is copied to its own cache file because scanFile needs a real
                    // File; the finally block removes it after the check.
                    val cache = File(cacheDir, "avscan-${System.nanoTime()}")
                    try {
                        cr.openInputStream(DocumentsContract.buildDocumentUriUsingTree(tree, did))
                            ?.use { inp -> cache.outputStream().use { inp.copyTo(it) } }
                        // The hit count before the check shows whether scanFile added a hit for
                        // this document.
                        val before = hits.size
                        scanFile(sc, cache, name)
                        // Only the last bad entry is checked, and any cache path inside it (for
                        // example in an exception message) is replaced with the display name so
                        // the report names the user's file.
                        sc.bad.lastOrNull()?.let { if (it.contains(cache.absolutePath))
                            sc.bad[sc.bad.size - 1] = sc.bad.last().replace(cache.absolutePath, name) }
                        if (hits.size > before) {
                            val idx = hits.size - 1
                            // The new hit gets the display name and this document's Uri, so delete
                            // and quarantine act on the original instead of the deleted cache
                            // copy.
                            hits[idx] = hits.last().copy(label = name, doc = DocumentsContract.buildDocumentUriUsingTree(tree, did))
                        }
                    } catch (_: Throwable) {} finally { cache.delete() }
                }
            }
        }
    }

    private fun appScan() {
        out.text = "Scanning installed apps…"; cancelled = false; hits.clear(); hitsBox.removeAllViews()
        Thread {
            val pm = packageManager
            val bad = ArrayList<String>(); val suspicious = ArrayList<String>(); var n = 0
            val list = try { pm.getInstalledPackages(PackageManager.GET_PERMISSIONS) } catch (_: Throwable) { emptyList() }
            for (pi in list) {
                if (cancelled) break
                val ai = pi.applicationInfo ?: continue
                if (ai.flags and ApplicationInfo.FLAG_SYSTEM != 0) continue   // user apps only
                n++
                val name = try { ai.loadLabel(pm).toString() } catch (_: Throwable) { pi.packageName }
                runOnUiThread { out.text = "Scanning apps… $n · ${bad.size} threats\n$name" }
                try {
                    NorletiaAntivirus.check(File(ai.sourceDir), pi.packageName + ".bin")?.let {
                        bad.add("⛔ $name — $it")
                        hits.add(Hit(name, it, pkg = pi.packageName))
                    }
                } catch (_: Throwable) {}

                // Behaviour heuristic: an app that reads SMS + is an accessibility service +
                // can draw over other apps matches the classic on-device banker pattern.
                val perms = pi.requestedPermissions?.toSet() ?: emptySet()
                val readsSms = perms.any { it.endsWith("READ_SMS") || it.endsWith("RECEIVE_SMS") }
                val accessibility = perms.any { it.endsWith("BIND_ACCESSIBILITY_SERVICE") }
                val overlay = perms.any { it.endsWith("SYSTEM_ALERT_WINDOW") }
                val deviceAdmin = perms.any { it.endsWith("BIND_DEVICE_ADMIN") }
                val canInstall = perms.any { it.endsWith("REQUEST_INSTALL_PACKAGES") }
                val installer = try {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
                        pm.getInstallSourceInfo(pi.packageName).installingPackageName
                    else @Suppress("DEPRECATION") pm.getInstallerPackageName(pi.packageName)
                } catch (_: Throwable) { null }
                val sideloaded = installer == null ||
                    installer !in setOf("com.android.vending",
                        "com.sec.android.app.samsungapps", "com.huawei.appmarket", "com.xiaomi.market",
                        "com.oppo.market", "com.heytap.market", "com.vivo.appstore")
                var risk = 0
                if (readsSms) risk += 2;       if (accessibility) risk += 2
                if (overlay) risk += 1;        if (deviceAdmin) risk += 2
                if (canInstall) risk += 1;     if (sideloaded) risk += 1
                if (risk >= 5 && pi.packageName != packageName)
                    suspicious.add("⚠️ $name (${pi.packageName}) — " + listOfNotNull(
                        if (readsSms) "SMS" else null, if (accessibility) "Accessibility" else null,
                        if (overlay) "overlay" else null, if (deviceAdmin) "device admin" else null,
                        if (canInstall) "installs apps" else null, if (sideloaded) "sideloaded" else null
                    ).joinToString(", "))
            }
            val report = "Apps scanned: $n · DB ${AvDefs.count()} hashes\n" +
                (if (bad.isEmpty()) "✅ No known malware app" else bad.joinToString("\n")) +
                (if (suspicious.isEmpty()) "" else
                    "\n\nRisky (banker/spyware pattern — check, uninstall if unknown):\n" + suspicious.joinToString("\n"))
            runOnUiThread { out.text = report; showHits() }
        }.start()
    }

    /**
     * Setting the flag makes walk, walkTree and scanFile return early, so a running scan stops
     * instead of continuing after the screen is gone.
     */
    override fun onDestroy() { cancelled = true; super.onDestroy() }

    override fun onCreateOptionsMenu(menu: android.view.Menu): Boolean {
        // Item id 1 is matched in onOptionsItemSelected together with the action bar's home
        // button.
        menu.add(0, 1, 0, "Close").setIcon(android.R.drawable.ic_menu_close_clear_cancel)
            .setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS or android.view.MenuItem.SHOW_AS_ACTION_WITH_TEXT)
        return true
    }
    override fun onOptionsItemSelected(item: android.view.MenuItem): Boolean {
        if (item.itemId == android.R.id.home || item.itemId == 1) { finish(); return true }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Rebuilds the whole hit area each time from a snapshot, so calling it after any change to
     * hits keeps the buttons in step.
     */
    private fun showHits() {
        hitsBox.removeAllViews()
        val list = synchronized(hits) { hits.toList() }
        if (list.isEmpty()) return
        val p = (8 * resources.displayMetrics.density).toInt()
        Button(this).apply { text = "🗑 Delete all infected (${list.size})"; setOnClickListener {
            confirm("Delete all ${list.size} infected item(s)?", "Files are deleted permanently. " +
                "Infected apps open Android's uninstall screen one by one.") {
                // For apps, delete returns true once the uninstall screen opens, so n counts
                // started uninstalls as well as deleted files.
                var n = 0; for (h in list) if (delete(h)) n++
                out.text = "Deleted $n of ${list.size}."; hits.removeAll { gone(it) }; showHits()
            }
        } }.also { hitsBox.addView(it) }
        for (h in list) {
            TextView(this).apply { text = "⛔ ${h.label}\n   ${h.threat}"; textSize = 13f
                setPadding(0, p, 0, 0) }.also { hitsBox.addView(it) }
            LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }.also { row ->
                Button(this).apply { text = if (h.pkg != null) "Uninstall" else "Delete"
                    setOnClickListener { confirm("Delete ${h.label}?",
                        if (h.pkg != null) "Android's uninstall screen opens." else "The file is deleted permanently.") {
                        val ok = delete(h)
                        out.text = if (ok) "Deleted: ${h.label}" else "Android did not allow deleting ${h.label} — please delete it in Files."
                        // App hits stay in the list because opening the uninstall screen does not
                        // mean the app was removed.
                        if (ok && h.pkg == null) { hits.remove(h); showHits() }
                    } } }.also { row.addView(it) }
                // Quarantine needs readable content, so it is offered only for file and document
                // hits, not for apps.
                if (h.pkg == null && (h.file != null || h.doc != null))
                    Button(this).apply { text = "Quarantine"
                        setOnClickListener {
                            val ok = quarantine(h)
                            val name = h.label
                            out.text = if (ok) "Moved to Quarantine: $name (restore it from the Quarantine list)"
                                       else "Could not quarantine $name."
                            if (ok) { hits.remove(h); showHits() }
                        } }.also { row.addView(it) }
                hitsBox.addView(row)
            }
        }
    }

    /**
     * The positive button is always labelled "Delete", so this helper fits only the delete
     * confirmations that call it.
     */
    private fun confirm(title: String, msg: String, yes: () -> Unit) {
        AlertDialog.Builder(this).setTitle(title).setMessage(msg)
            .setPositiveButton("Delete") { _, _ -> yes() }
            .setNegativeButton("Cancel", null).show()
    }
    /**
     * True only for file hits whose file is missing; document and app hits never count as gone.
     */
    private fun gone(h: Hit) = h.pkg == null && h.file != null && !h.file.exists()

    /**
     * Any exception from the intent, the file delete or the provider counts as a failed delete.
     */
    private fun delete(h: Hit): Boolean = try {
        when {
            h.pkg != null -> { startActivity(Intent(Intent.ACTION_DELETE, Uri.parse("package:${h.pkg}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true }
            // A file that is already missing counts as deleted, so repeated or concurrent deletes
            // still report success.
            h.file != null -> h.file.delete() || !h.file.exists()   // already gone counts
            h.doc != null -> DocumentsContract.deleteDocument(contentResolver, h.doc)
            else -> false
        }
    } catch (_: Throwable) { false }

    // ---- Quarantine: move finds out of the way, restorable from here ----
    private val qDir get() = File(filesDir, "quarantine").also { it.mkdirs() }

    private fun quarantine(h: Hit): Boolean {
        // Keeps the last path segment and replaces anything outside letters, digits, dot,
        // underscore and dash, e.g. "/x/a b.apk" becomes "a_b.apk", giving an id like
        // "<millis>_a_b.apk".
        val flat = h.label.substringAfterLast('/').replace(Regex("[^A-Za-z0-9._-]"), "_")
        val id = System.currentTimeMillis().toString() + "_" + flat.take(80)
        val qf = File(qDir, "$id.q")
        try {
            when {
                h.file != null -> {
                    h.file.inputStream().use { inp -> qf.outputStream().use { inp.copyTo(it) } }
                    // The original must be removed for the move to count; if it stays, the copy is
                    // deleted so no orphan .q file is left.
                    if (!h.file.delete()) { qf.delete(); return false }
                }
                h.doc != null -> {
                    contentResolver.openInputStream(h.doc)!!.use { inp -> qf.outputStream().use { inp.copyTo(it) } }
                    if (!DocumentsContract.deleteDocument(contentResolver, h.doc)) { qf.delete(); return false }
                }
                else -> return false
            }
            // Metadata is written only after the data file exists; document hits store an empty
            // path, so restore later sends them to Download.
            File(qDir, "$id.json").writeText(org.json.JSONObject()
                .put("name", h.label.substringAfterLast('/')).put("path", h.file?.absolutePath ?: "")
                .put("threat", h.threat).toString())
            return true
        } catch (_: Throwable) { return false }
    }

    private fun showQuarantine() {
        // Ids start with the millisecond time, so sorting names in descending order lists the
        // newest quarantine first.
        val files = qDir.listFiles { f -> f.name.endsWith(".json") }?.sortedByDescending { it.name } ?: emptyList()
        if (files.isEmpty()) {
            AlertDialog.Builder(this).setTitle("Quarantine").setMessage("Quarantine is empty.")
                .setPositiveButton("OK", null).show(); return
        }
        // meta, labels and files share one index order, which the item click relies on to find the
        // matching .q file.
        val meta = files.map { org.json.JSONObject(it.readText()) }
        val labels = meta.map { "${it.optString("name")}\n${it.optString("threat")}" }
        AlertDialog.Builder(this).setTitle("Quarantine — tap to restore or delete")
            .setItems(labels.toTypedArray()) { _, i ->
                val m = meta[i]; val jf = files[i]; val q = File(qDir, jf.name.removeSuffix(".json") + ".q")
                AlertDialog.Builder(this).setTitle(m.optString("name"))
                    .setMessage("Restore puts the file back where it was (or in Download if that is not possible). It may still be infected.")
                    .setPositiveButton("Restore") { _, _ ->
                        out.text = restore(q, m)
                        // restore deletes the .q file only on success, so the metadata is removed
                        // only when the file really came back.
                        if (!q.exists()) jf.delete()
                    }
                    .setNegativeButton("Delete forever") { _, _ ->
                        q.delete(); jf.delete(); out.text = "Deleted from Quarantine: ${m.optString("name")}"
                    }
                    .setNeutralButton("Cancel", null).show()
            }
            .setPositiveButton("Close", null).show()
    }

    private fun restore(q: File, m: org.json.JSONObject): String {
        val name = m.optString("name", "restored.bin")
        return try {
            val path = m.optString("path")
            // The original path is used only with all-files access; otherwise it cannot be written
            // by path.
            val target = if (path.isNotBlank() && allFiles()) File(path) else null
            when {
                target != null -> { target.parentFile?.mkdirs()
                    q.inputStream().use { inp -> target.outputStream().use { inp.copyTo(it) } }
                    "Restored: $name → ${target.absolutePath}" }
                // From API 29, MediaStore can create a file in Download without storage
                // permission, using the stored name.
                android.os.Build.VERSION.SDK_INT >= 29 -> {
                    val cv = android.content.ContentValues().apply {
                        put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, name)
                        put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, "Download/") }
                    // A null insert result throws here and is reported as "Restore failed" through
                    // the catch.
                    val uri = contentResolver.insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)!!
                    contentResolver.openOutputStream(uri)!!.use { out -> q.inputStream().use { it.copyTo(out) } }
                    "Restored: $name → Download" }
                else -> throw IllegalStateException("no target")
            }.also { q.delete() }
        } catch (e: Throwable) { "Restore failed: ${e.message}" }
    }
}

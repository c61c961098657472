/*
 * Keeps the registry of installed extensions in memory, publishes it through a StateFlow and
 * persists it as a JSON array in shared preferences. init loads the registry once; the storage
 * calls and file-backed helpers read the stored application context and throw if init has not run.
 * Install paths copy files under the extensions root and then call register. register and the
 * other mutations go through save, which publishes the list, writes it out and rebuilds the cached
 * blocking rules that blocks reads. Storage calls map get/set/remove/clear onto per-extension
 * preferences files and return change objects.
 */
package com.norletia.pro.extensions.store

import android.content.Context
import java.io.File
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** Registry of installed extensions, their on-disk files and storage areas,
 *  and the DNR blocking matcher. Extensions live in
 *  `files/extensions/<id>/`. */
object ExtStore {

    /**
     * Name of the preferences file holding the registry as a JSON array string under the key
     * "list".
     */
    private const val REG = "ext_registry"

    /** Bundled catalog assets root. */
    const val ASSETS = "ext-store"

    /**
     * Only load and save assign this value, so readers of installed always see the list that was
     * last saved or loaded.
     */
    private val _installed = MutableStateFlow<List<InstalledExt>>(emptyList())
    val installed: StateFlow<List<InstalledExt>> = _installed

    /** extension id -> action badge text. */
    private val _badges = MutableStateFlow<Map<String, String>>(emptyMap())
    /**
     * Each setBadge replaces the extension's text, and uninstall drops its entry.
     */
    val badges: StateFlow<Map<String, String>> = _badges

    /** Parsed blocking rules per enabled extension, rebuilt whenever the
     *  registry is saved. */
    @Volatile
    private var rules: Map<String, List<DnrRule>> = emptyMap()

    /** Lower-cased host of a URL, without userinfo, port and a leading `www.`. */
    fun host(u: String): String = u.substringAfter("://")
        .substringBefore('/').substringBefore('?')
        .substringAfter('@').substringBefore(':')
        .lowercase().removePrefix("www.")

    fun hostMatch(h: String, site: String): Boolean {
        // A site given without a scheme gets a placeholder scheme before it goes through host.
        val s = host(if ("://" in site) site else "x://$site")
        return s.isNotEmpty() && (h == s || h.endsWith(".$s"))
    }

    /**
     * Set once by init and read through ctx.
     */
    private lateinit var app: Context

    fun root(ctx: Context): File = File(ctx.filesDir, "extensions").also { it.mkdirs() }

    /**
     * Later calls are ignored, so the first context wins and the registry is loaded only once.
     */
    fun init(ctx: Context) {
        if (::app.isInitialized) return
        app = ctx.applicationContext
        load()
    }

    private fun ctx(): Context {
        check(::app.isInitialized) { "ExtStore not initialised" }
        return app
    }

    /**
     * A missing or malformed registry is read as empty. An entry whose manifest cannot be read or
     * parsed is dropped from memory, and the next save leaves it out of the stored list.
     */
    private fun load() {
        val c = ctx()
        val arr = runCatching { JSONArray(c.getSharedPreferences(REG, 0).getString("list", "[]")) }
            .getOrDefault(JSONArray())
        _installed.value = (0 until arr.length()).mapNotNull { i ->
            runCatching {
                val o = arr.getJSONObject(i)
                val dir = File(root(c), o.getString("id"))
                val id = o.getString("id")
                val m = ExtManifest.parse(File(dir, "manifest.json").readText())
                InstalledExt(id, m, dir,
                    enabled = o.optBoolean("enabled", true),
                    bundled = o.optBoolean("bundled"),
                    siteMode = o.optString("siteMode", "all"),
                    allowSites = o.optJSONArray("allow").strs(),
                    blockedSites = o.optJSONArray("blocked").strs(),
                    incognito = o.optBoolean("incognito"),
                    installedAt = o.optLong("at"),
                )
            }.getOrNull()
        }
        // The rules are rebuilt here as well, because load does not go through save.
        reloadRules()
    }

    private fun JSONArray?.strs(): List<String> = if (this == null) emptyList()
        else (0 until length()).map { getString(it) }

    /**
     * Callers wrap the read-modify-write in synchronized(this), so concurrent updates do not
     * overwrite each other. The flow is published before the write, and a failed write is
     * swallowed.
     */
    private fun save(list: List<InstalledExt>) {
        _installed.value = list
        val arr = JSONArray()
        for (e in list) arr.put(JSONObject()
            .put("id", e.id)
            .put("enabled", e.enabled)
            .put("bundled", e.bundled)
            .put("siteMode", e.siteMode)
            .put("allow", JSONArray(e.allowSites))
            .put("blocked", JSONArray(e.blockedSites))
            .put("incognito", e.incognito)
            .put("at", e.installedAt))
        runCatching { ctx().getSharedPreferences(REG, 0).edit().putString("list", arr.toString()).apply() }
        reloadRules()
    }

    /**
     * Only enabled extensions and their enabled rulesets count. A ruleset file that cannot be read
     * or parsed adds nothing, and extensions left without rules are omitted, so an empty map lets
     * blocks return at once. The map is replaced as a whole, and rules is volatile, so readers get
     * a complete snapshot.
     */
    private fun reloadRules() {
        rules = _installed.value.filter { it.enabled }.associate { ext ->
            ext.id to ext.manifest.dnr.filter { it.enabled }
                .flatMap { r -> runCatching { Dnr.parse(File(ext.dir, r.path).readText()) }.getOrDefault(emptyList()) }
        }.filterValues { it.isNotEmpty() }
    }

    fun get(id: String) = _installed.value.find { it.id == id }

    /**
     * An unknown id leaves the list unchanged, but it is still saved and the rules are rebuilt.
     */
    private fun update(id: String, f: (InstalledExt) -> InstalledExt) {
        synchronized(this) { save(_installed.value.map { if (it.id == id) f(it) else it }) }
    }

    // -- catalog (bundled assets) -------------------------------------------

    fun catalog(c: Context): List<CatalogExt> = runCatching {
        (c.assets.list(ASSETS) ?: emptyArray()).sorted().mapNotNull { id ->
            runCatching {
                // Each folder under the assets root is taken as an id. A folder without a
                // parseable manifest is skipped, and a failure while listing yields an empty
                // catalog.
                val m = ExtManifest.parse(c.assets.open("$ASSETS/$id/manifest.json").bufferedReader().readText())
                // The category is the text between the first "[" and the next "]" of the
                // description: "[Privacy] ..." gives "Privacy". A missing bracket or a blank "[]"
                // gives "Tools".
                CatalogExt(id, m, "$ASSETS/$id",
                    category = m.description.substringAfter("[", "").substringBefore("]", "Tools").ifBlank { "Tools" })
            }.getOrNull()
        }
    }.getOrElse { emptyList() }

    // -- install -----------------------------------------------------------

    /** Copy a bundled asset extension out to the extensions folder. */
    fun installBundled(c: Context, item: CatalogExt): InstalledExt {
        val dir = File(root(c), item.id)
        // The old folder is wiped first, so files no longer in the asset do not linger.
        dir.deleteRecursively()
        copyAssets(c, item.asset, dir)
        return register(item.id, ExtManifest.parse(File(dir, "manifest.json").readText()), dir, bundled = true)
    }

    private fun copyAssets(c: Context, path: String, to: File) {
        val kids = c.assets.list(path).orEmpty()
        // An asset path that lists no children is treated as a file and streamed to the target.
        // Otherwise it recurses into each child.
        if (kids.isEmpty()) {                        // file
            to.parentFile?.mkdirs()
            c.assets.open(path).use { i -> to.outputStream().use { o -> i.copyTo(o) } }
        } else {
            to.mkdirs()
            kids.forEach { copyAssets(c, "$path/$it", File(to, it)) }
        }
    }

    /** Install from an extension folder. It is copied under the extensions
     *  root unless it already is that folder. */
    fun installDirectory(c: Context, id: String, src: File, bundled: Boolean = false): InstalledExt {
        require(File(src, "manifest.json").isFile) { "No manifest.json in extension folder" }
        val store = File(root(c), id)
        // Canonical paths are compared so that installing from the store folder itself does not
        // delete its own source.
        if (store.canonicalPath != src.canonicalPath) {
            store.deleteRecursively(); src.copyRecursively(store, overwrite = true)
        }
        return register(id, ExtManifest.parse(File(store, "manifest.json").readText()), store, bundled)
    }

    /** Install from a packaged extension unpacked by ExtPackage. */
    fun installPackage(c: Context, bytes: ByteArray): InstalledExt {
        // nanoTime keeps concurrent installs from sharing a temp folder.
        val tmp = File(c.cacheDir, "ext-install-${System.nanoTime()}")
        try {
            val m = ExtPackage.extract(bytes, tmp)
            val id = ExtPackage.idFor(m.name)
            val dir = File(root(c), id)
            dir.deleteRecursively()
            // Renaming is tried first, and copying is used only if the rename fails. require
            // throws IllegalArgumentException when the copy also fails.
            if (!tmp.renameTo(dir)) require(tmp.copyRecursively(dir, overwrite = true)) { "Could not store the extension" }
            return register(id, m, dir, false)
        } finally { tmp.deleteRecursively() }
    }

    /**
     * On reinstall the previous entry keeps its enabled, bundled, site, incognito and installedAt
     * values, and only the manifest and folder are replaced. Either way, the entry moves to the
     * end of the list.
     */
    private fun register(id: String, m: ExtManifest, dir: File, bundled: Boolean): InstalledExt {
        val e = synchronized(this) {
            val prev = get(id)
            val ext = prev?.copy(manifest = m, dir = dir)
                ?: InstalledExt(id, m, dir, enabled = true, bundled = bundled,
                    installedAt = System.currentTimeMillis())
            save(_installed.value.filterNot { it.id == id } + ext)
            ext
        }
        // The background restart runs after the lock is released.
        ExtRuntime.restartBackground(id)
        return e
    }

    fun uninstall(c: Context, id: String) {
        // The background is stopped before the folder and the storage areas are removed.
        ExtRuntime.stopBackground(id)
        get(id)?.dir?.deleteRecursively()
        // Clear the extension's storage areas
        listOf("local", "sync", "session").forEach { area ->
            runCatching {
                c.getSharedPreferences(storePrefs(id, area), 0).edit().clear().apply()
            }
        }
        synchronized(this) { save(_installed.value.filterNot { it.id == id }) }
        _badges.value = _badges.value - id
    }

    // -- state mutations ----------------------------------------------------

    fun setEnabled(id: String, on: Boolean) {
        update(id) { it.copy(enabled = on) }
        if (on) ExtRuntime.restartBackground(id) else ExtRuntime.stopBackground(id)
    }

    /**
     * Any mode other than "list" is stored as "all".
     */
    fun setSiteMode(id: String, mode: String) = update(id) { it.copy(siteMode = if (mode == "list") "list" else "all") }

    fun setSites(id: String, allow: List<String>, blocked: List<String>) = update(id) {
        it.copy(allowSites = allow.map { a -> host(a) }.filter { a -> a.isNotBlank() }.distinct(),
                blockedSites = blocked.map { a -> host(a) }.filter { a -> a.isNotBlank() }.distinct())
    }

    /** Flips whether the extension runs on the URL's host. An allowed site
     *  leaves the allowlist in `list` mode, otherwise it is added to
     *  `blocked`. A disallowed site is removed from `blocked` and, in `list`
     *  mode, added to `allow`. */
    fun toggleSite(id: String, url: String) {
        // A URL with no host is ignored.
        val h = host(url); if (h.isEmpty()) return
        update(id) { e ->
            if (e.siteAllowed(url)) {
                // Every allow entry that matches h is removed, parent domains included: toggling
                // "m.a.org" also drops an "a.org" entry.
                if (e.siteMode == "list") e.copy(allowSites = e.allowSites.filterNot { hostMatch(h, it) })
                else e.copy(blockedSites = e.blockedSites + h)
            } else {
                e.copy(blockedSites = e.blockedSites.filterNot { hostMatch(h, it) },
                    allowSites = if (e.siteMode == "list") e.allowSites + h else e.allowSites)
            }
        }
    }

    fun setIncognito(id: String, on: Boolean) = update(id) { it.copy(incognito = on) }

    fun setBadge(id: String, t: String) { _badges.value = _badges.value + (id to t) }

    // -- runtime queries ---------------------------------------------------

    fun active(incognito: Boolean, tor: Boolean): List<InstalledExt> {
        // Under Tor the list is always empty. In incognito, only extensions that opted in are
        // returned.
        if (tor) return emptyList()    // no extensions under Tor
        return _installed.value.filter { it.enabled && (!incognito || it.incognito) }
    }

    /** Blocking DNR verdict across active extensions (block wins). */
    fun blocks(url: String, initiator: String?, type: String, incognito: Boolean, tor: Boolean): Boolean {
        // The volatile map is read once, so one call works on a single snapshot even if save
        // replaces it meanwhile.
        val current = rules
        if (current.isEmpty() || tor) return false
        for ((id, rs) in current) {
            // Rules can outlive an entry until the next save, so an id missing from the registry
            // is skipped.
            val e = get(id) ?: continue
            if (incognito && !e.incognito) continue
            // A request from a page is checked against the extension's site settings for the
            // initiator URL. Requests without an initiator skip this check.
            if (initiator != null && !e.siteAllowed(initiator)) continue
            // The first extension whose rules decide to block ends the search, so iteration order
            // does not change the result.
            if (Dnr.decide(rs, url, initiator, type)) return true
        }
        return false
    }

    /**
     * This returns the ids of enabled rulesets, whether or not their files parsed.
     */
    fun rulesets(id: String): List<String> =
        get(id)?.manifest?.dnr?.filter { it.enabled }?.map { it.id } ?: emptyList()

    // -- storage (chrome.storage areas) -------------------------------------

    fun storePrefs(id: String, area: String) =
        "extst_${id}_${ if (area == "sync") "sync" else if (area == "session") "session" else "local"}"

    /** get(keys) semantics: null returns everything, a string or an array
     *  selects keys, an object selects its keys with its values as defaults.
     *  Values are stored JSON-encoded in per-extension SharedPreferences. */
    fun storageGet(id: String, area: String, keysJson: String): String {
        // When keysJson cannot be parsed it is treated like null, and every stored key is
        // returned.
        val p = ctx().getSharedPreferences(storePrefs(id, area), 0)
        val all = p.all
        val out = JSONObject()
        // A stored value that is not valid JSON is left out of the result.
        fun valOf(k: String): Any? = (all[k] as? String)?.let { runCatching { JSONTokener(it).nextValue() }.getOrNull() }
        val tok = runCatching { JSONTokener(keysJson).nextValue() }.getOrNull()
        when {
            tok == null || tok === JSONObject.NULL -> for (k in all.keys) { valOf(k)?.let { out.put(k, it) } }
            tok is String -> valOf(tok)?.let { out.put(tok, it) }
            tok is JSONArray -> for (i in 0 until tok.length()) tok.optString(i).let { k -> valOf(k)?.let { out.put(k, it) } }
            // Here the stored value wins, and the caller's value is only the fallback. Token types
            // other than these four give an empty object.
            tok is JSONObject -> tok.keys().forEach { k -> out.put(k, valOf(k) ?: tok.get(k)) }
        }
        return out.toString()
    }

    /** set(obj): stores the keys whose value changed and returns their
     *  oldValue/newValue for onChanged, or null when nothing changed. */
    fun storageSet(id: String, area: String, itemsJson: String): JSONObject? {
        val p = ctx().getSharedPreferences(storePrefs(id, area), 0)
        // Input that is not a JSON object writes nothing and returns null.
        val items = runCatching { JSONObject(itemsJson) }.getOrNull() ?: return null
        val changes = JSONObject()
        val ed = p.edit()
        for (k in items.keys()) {
            val nv = items.get(k)
            val old = p.getString(k, null)
            // The value is encoded by wrapping it in a one-element array and stripping the
            // brackets. A string comes out quoted: "a" becomes ["a"], then "a" with its quotes.
            val oldJson = nv.let { JSONArray().put(nv).toString().removePrefix("[").removeSuffix("]") }
            // Unchanged keys are neither written nor reported, so the change object holds only
            // real changes.
            if (old == oldJson) continue
            changes.put(k, JSONObject().apply {
                if (old != null) put("oldValue", JSONTokener(old).nextValue())
                put("newValue", nv)
            })
            ed.putString(k, oldJson)
        }
        ed.apply()
        return changes.takeIf { it.length() > 0 }
    }

    fun storageRemove(id: String, area: String, keysJson: String): JSONObject? {
        val p = ctx().getSharedPreferences(storePrefs(id, area), 0)
        // Keys must arrive as a JSON array. A bare string or malformed text returns null and
        // removes nothing.
        val keys = runCatching { JSONArray(keysJson) }.getOrNull() ?: return null
        val changes = JSONObject()
        val ed = p.edit()
        for (i in 0 until keys.length()) {
            val k = keys.optString(i)
            // Keys that are not stored are skipped and not reported.
            val old = p.getString(k, null) ?: continue
            changes.put(k, JSONObject().put("oldValue", JSONTokener(old).nextValue()))
            ed.remove(k)
        }
        ed.apply()
        return changes.takeIf { it.length() > 0 }
    }

    fun storageClear(id: String, area: String): JSONObject? {
        val p = ctx().getSharedPreferences(storePrefs(id, area), 0)
        val changes = JSONObject()
        // Old values are gathered before the clear, so onChanged listeners can receive them.
        p.all.forEach { (k, v) ->
            (v as? String)?.let { changes.put(k, JSONObject().put("oldValue", JSONTokener(it).nextValue())) }
        }
        p.edit().clear().apply()
        return changes.takeIf { it.length() > 0 }
    }

    // -- file access ---------------------------------------------------------

    /** Resolve an extension resource, sandboxed to the extension's own dir. */
    fun file(id: String, path: String): File? {
        val e = get(id) ?: return null
        val base = e.dir.canonicalFile
        // Query and fragment are cut off, and leading slashes are trimmed. Canonicalizing then
        // resolves any "..".
        val f = File(base, path.substringBefore('?').substringBefore('#').trimStart('/')).canonicalFile
        // The separator is appended so that a sibling folder such as "abc2" does not pass as being
        // inside "abc". The base folder itself and directories are rejected.
        return f.takeIf { it.path.startsWith(base.path + File.separator) && it.isFile }
    }

    // -- i18n messages -------------------------------------------------------

    /** Merged messages of the manifest default locale, English and the UI
     *  language (later ones win), with keys lower-cased. */
    fun messages(e: InstalledExt): JSONObject {
        val out = JSONObject()
        val locale = Locale.getDefault().language
        // For example, default locale "fr" with UI language "de" reads fr, en, de in that order.
        // distinct keeps a language from being read twice.
        for (lang in listOfNotNull(e.manifest.defaultLocale, "en", locale).distinct()) {
            val f = File(e.dir, "_locales/$lang/messages.json")
            if (!f.isFile) continue
            runCatching {
                val j = JSONObject(f.readText())
                for (k in j.keys()) {
                    // An entry that is not an object throws and ends the merge of that file, but
                    // keys merged before it stay.
                    val v = j.getJSONObject(k)
                    v.optJSONObject("placeholders")?.let { ph ->
                        val n = JSONObject(); for (pk in ph.keys()) n.put(pk.lowercase(), ph.get(pk)); v.put("placeholders", n)
                    }
                    out.put(k.lowercase(), v)
                }
            }
        }
        return out
    }

    /** Substitute __MSG_key__ placeholders. */
    fun localize(e: InstalledExt, s: String): String = s.replace(Regex("__MSG_(\\w+)__")) { m ->
        messages(e).optJSONObject(m.groupValues[1].lowercase())?.optString("message") ?: m.value
    }

    /**
     * A leading byte-order mark is stripped before parsing, and an unreadable or invalid manifest
     * yields "{}".
     */
    fun manifestJson(e: InstalledExt): String =
        runCatching { JSONObject(File(e.dir, "manifest.json").readText().removePrefix("\uFEFF")).toString() }
            .getOrDefault("{}")
}

package com.norletia.pro.extensions.store

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

// ExtRuntime: the JS side of the extension layer.
//
// Handles:
//   · content script injection (shim core plus each extension's scripts)
//   · the JavascriptInterface bridge (every chrome.* call lands on Bridge)
//   · the background page (a hidden WebView per extension)
//   · the popup / options page (shown through the popup state)
//   · the tab model that the extension API sees

object ExtRuntime {
    const val BRIDGE = ""
    const val HOST = ""

    private var app: Context? = null

    fun init(ctx: Context) {
        app = ctx.applicationContext
        ExtStore.init(ctx)
        main.post {
            // Start the background page of every enabled extension.
            ExtStore.installed.value.filter{it.enabled}.forEach {
                startBackground(it)
            }
        }
    }

    // ── TAB IDS ──────────────────────────────────────────────────────────
    // Extensions see numeric tab ids; each host tab id gets one on first
    // use. A negative id stands for the active tab.
    private val nums = ConcurrentHashMap<String, Int>()
    private val ids = ConcurrentHashMap<Int, String>()
    fun num(tabId: String): Int {
        return nums.getOrPut(tabId) {
            (nums.size + 1).also { ids[it] = tabId }
        }
    }
    fun tabIdOf(n: Int): String? {
        if (n < 0) return host?.tabs()?.firstOrNull { it.active }?.id
        return ids[n]
    }
    data class TabInfo(
        val id: String,
        val url: String,
        val title: String,
        val active: Boolean,
        val incognito: Boolean,
        val tor: Boolean,
    )
    private fun tabJson(t: TabInfo) = JSONObject()
        .put("", num(t.id)).put("url", t.url).put("title", t.title)
        .put("active", t.active).put("incognito", t.incognito).put("windowId", 1)
        .put("index", 0).put("status", "complete").put("highlighted", t.active)

    // ── HOST INTERFACE ─────────────────────────────────────────────────────
    interface Host {
        fun tabs(): List<TabInfo>?
        fun openTab(url: String)
        fun navigate(tabId: String, url: String)
        fun reload(tabId: String)
        fun evalInTab(tabId: String, js: String, cb: ((String?) -> Unit)?)
        fun toast(msg: String)
    }
    @Volatile var host: Host? = null

    // ── JS BUNDLES ─────────────────────────────────────────────────────────
    // One call per (tab, phase): returns the shim core plus every active,
    // site-allowed extension's matching content scripts for that phase;
    // the caller evaluates it.
    fun bundle(tabId: String, url: String, top: Boolean, runAt: String): String? {
        if (!url.startsWith("http")) return null
        val tab = host?.tabs()?.find { it.id == tabId }
        val exts = ExtStore.active(incognito = tab?.incognito==true, tor = tab?.tor==true)
            .filter { it.siteAllowed(url) }
        val unit = exts.mapNotNull { e ->
            val scripts = e.manifest.contentScripts.filter {
                (top || it.allFrames) && it.runAt == runAt &&
                    MatchPattern.applies(it, url) }
            if (scripts.isEmpty()) return@mapNotNull null
            ExtShim.wrap(
                e.id, "content", ExtStore.manifestJson(e),
                ExtStore.messages(e).toString(),
                css = scripts.flatMap { it.css }.mapNotNull { ExtStore.file(e.id, it)?.readText() },
                js = scripts.flatMap { it.js }.mapNotNull { js ->
                    ExtStore.file(e.id, js)?.readText()?.let { js to it } })
        }
        if (unit.isEmpty()) return null
        return ExtShim.CORE + "\n" + unit.joinToString("\n")
    }

    // Evaluates the bundle of one phase directly in the tab.
    fun runPhaseDirect(tabId: String, url: String, runAt: String) {
        val js = bundle(tabId, url, top = true, runAt = runAt) ?: return
        host?.evalInTab(tabId, js, null)
    }
    // Fallback after the page has finished: runs every phase directly.
    fun pageFinishedFallback(tabId: String, url: String) {
        listOf("document_start", "document_end", "document_idle").forEach {
            runPhaseDirect(tabId, url, it)
        }
    }

    // ── SERVING (nxt-ext.invalid/<id>/<path> → file bytes) ──────────────────
    fun isExtUrl(u: String) = u.startsWith("https://nxt-ext.invalid/")

    fun mime(p: String): String =
        when (p.substringAfterLast('.', "").lowercase()) {
            "html", "htm" -> "text/html"
            "js", "mjs" -> "application/javascript"
            "css" -> "text/css"
            "json" -> "application/json"
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "gif" -> "image/gif"
            "svg" -> "image/svg+xml"
            "webp" -> ""
            "woff" -> "font/woff"
            "woff2" -> "font/woff2"
            "ttf" -> ""
            else -> "application/octet-stream"
        }
    fun serve(url: String, kind: String = "page"): WebResourceResponse? {
        if (!isExtUrl(url)) return null
        val rest = url.removePrefix("https://nxt-ext.invalid/")
        val id = rest.substringBefore('/')
        val path = rest.substringAfter('/', "").substringBefore('?').substringBefore('#')
        val ext = ExtStore.get(id) ?: return notFound()
        val headers = mapOf(
            "Access-Control-Allow-Origin" to "*",
            "Cache-Control" to "no-store")
        fun ok(mime: String, bytes: ByteArray) = WebResourceResponse(
            mime, "utf-8", 200, "", headers, ByteArrayInputStream(bytes))

        // The bridge shim script for extension pages.
        if (path == "") {
            val body = ExtShim.pageShim(
                id, kind, ExtStore.manifestJson(ext),
                ExtStore.messages(ext).toString())
            return ok("application/javascript", body.toByteArray())
        }

        // Generated page that loads the shim and then the background scripts.
        if (path == "") {
            val manifest = ext.manifest
            val scripts = (manifest.backgroundScripts +
                listOfNotNull(manifest.serviceWorker))
                .joinToString("") {
                    "<script src=\"/$id/${it.trimStart(*charArrayOf())}\"></script>" }
            val html = "<!doctype html><html><head><meta charset=utf-8>" +
                "<script src=\"/$id/_nxt_shim.js\"></script>" +
                scripts + "</head><body></body></html>"
            return ok("text/html", html.toByteArray())
        }

        val f = ExtStore.file(id, path) ?: return notFound()
        // Inject the shim right after <head> of every html page so the
        // page's own scripts see `chrome` defined.
        if (mime(path) == "text/html") {
            val raw = f.readText()
            val tag = "<script src=\"/$id/_nxt_shim.js\"></script>"
            val headTag = Regex("<head[^>]*>", RegexOption.IGNORE_CASE)
            val at = headTag.find(raw)?.range?.last?.plus(1)
            val html = if (at != null) raw.substring(0, at) + tag + raw.substring(at)
                else tag + raw
            return ok("text/html", ExtStore.localize(ext, html).toByteArray())
        }
        return ok(mime(path), f.readBytes())
    }
    private fun notFound() = WebResourceResponse(
        "text/plain", "utf-8", 404, "Not Found",
        mapOf("Access-Control-Allow-Origin" to "*"),
        ByteArrayInputStream(ByteArray(0)))

    // ── THE BRIDGE ──────────────────────────────────────────────────────────
    private val main = Handler(Looper.getMainLooper())
    private val sinks = ConcurrentHashMap<String, (String) -> Unit>()
    /** cid → sink that waits for the reply. */
    private val pending = ConcurrentHashMap<String, String>()
    private fun evalSink(sink: String, js: String) {
        if (sink.startsWith("tab:")) {
            host?.evalInTab(sink.removePrefix("tab:"), js, null)
        } else {
            sinks[sink]?.invoke(js)
        }
    }
    /** Normalizes a JSON value for use inside a script; unparseable input
     *  becomes null. */
    fun safeJson(s: String?) = try {
        when (val v = JSONTokener(s ?: "null").nextValue()) {
            is JSONObject, is JSONArray -> v.toString()
            is String -> JSONObject.quote(v)
            null, JSONObject.NULL -> "null"
            else -> v.toString() }
    } catch (_: Throwable) { "null" }
    private fun replyTo(cid: String, json: String) {
        val s = pending.remove(cid) ?: return
        val j = JSONObject.quote(cid)
        evalSink(s, "$j,${safeJson(json)})")
    }
    private fun sender(sink: String, id: String): String {
        val o = JSONObject().put("", id)
        if (sink.startsWith("tab:")) {
            host?.tabs()?.find { it.id == sink.removePrefix("tab:") }?.let {
                o.put("tab", tabJson(it)).put("url", it.url).put("frameId", 0)
            }
        } else {
            o.put("url", "https://nxt-ext.invalid/$id/")
        }
        return o.toString()
    }

    /** Sends a storage change to the extension's own pages and to every
     *  non-Tor tab. */
    fun broadcastChange(id: String, area: String, ch: JSONObject?) {
        if (ch == null) return
        val expr = "${JSONObject.quote(id)},$ch,${JSONObject.quote(area)})"
        listOf(id, "popup:$id").forEach { sinks[it]?.invoke(expr) }
        host?.tabs()?.forEach {
            if (!it.tor) host?.evalInTab(it.id, expr, null)
        }
    }

    // One bridge per frame. `sink` names where replies go: "<kind>:<id>"
    // for an extension page or "tab:<tabId>" for a tab. `fixedExt` pins an
    // extension page to its own id; it is null for tab frames.
    class Bridge(
        private val sink: String,
        private val tabId: String?,
        private val fixedExt: String?,
    ) {
        // The extension must be installed and enabled, and an extension
        // page may only act for its own id.
        private fun ok(id: String): Boolean {
            if (fixedExt != null && fixedExt != id) return false
            return ExtStore.get(id)?.enabled == true
        }

        @JavascriptInterface
        fun bundle(url: String, top: Boolean, runAt: String): String {
            return tabId?.let { try { ExtRuntime.bundle(it, url, top, runAt) } catch (_: Throwable) { null } } ?: ""
        }
        /** Evaluates one phase's bundle directly in this frame's tab. */
        @JavascriptInterface
        fun cspFallback(url: String, runAt: String) {
            tabId?.let { runPhaseDirect(it, url, runAt) }
        }

        @JavascriptInterface
        fun storageGet(id: String, area: String, keys: String): String {
            if (!ok(id)) return "{}"
            return try { ExtStore.storageGet(id, area, keys) } catch (_: Throwable) { "{}" }
        }
        @JavascriptInterface
        fun storageSet(id: String, area: String, items: String) {
            if (!ok(id)) return
            broadcastChange(id, area, ExtStore.storageSet(id, area, items))
        }
        @JavascriptInterface
        fun storageRemove(id: String, area: String, keys: String) {
            if (!ok(id)) return
            broadcastChange(id, area, ExtStore.storageRemove(id, area, keys))
        }
        @JavascriptInterface
        fun storageClear(id: String, area: String) {
            if (!ok(id)) return
            broadcastChange(id, area, ExtStore.storageClear(id, area))
        }

        @JavascriptInterface
        fun send(id: String, msg: String, cid: String) {
            pending[cid] = sink
            if (!ok(id)) return replyTo(cid, "null")
            // Deliver to the first open outlet of the extension, never back
            // to the sender itself.
            val outlet = listOf(id, "popup:$id").firstOrNull { it!=sink && sinks.containsKey(it) }
            if (outlet == null) return replyTo(cid, "null")
            sinks[outlet]?.invoke("${JSONObject.quote(id)},${safeJson(msg)},${sender(sink,id)},${JSONObject.quote(cid)})")
        }
        @JavascriptInterface
        fun tabSend(id: String, tab: Int, msg: String, cid: String) {
            pending[cid] = sink
            val tid = tabIdOf(tab)
            if (!ok(id) || tid == null) return replyTo(cid, "null")
            host?.evalInTab(tid, "${JSONObject.quote(id)},${safeJson(msg)},${sender(sink,id)},${JSONObject.quote(cid)}),1):0") { r ->
                if (r == null || r == "0" || r == "null") replyTo(cid, "null")
            }
        }
        @JavascriptInterface
        fun reply(cid: String, json: String) = replyTo(cid, json)

        // Filters the non-Tor tabs by the fields of the query.
        @JavascriptInterface
        fun tabsQuery(q: String) = try {
            val qo = JSONObject(q)
            val all = host?.tabs() ?: emptyList()
            JSONArray(all.filter { !it.tor }
                .filter { t ->
                    (!qo.has("active") || qo.optBoolean("active") == t.active) &&
                    (!qo.optBoolean("self") || "tab:${t.id}" == sink) &&
                    (!qo.has("") || qo.optInt("") == num(t.id)) &&
                    (!qo.has("url") || urlQ(qo.opt("url"), t.url)) }
                .map { tabJson(it) }).toString()
        } catch (_: Throwable) { "[]" }

        // A url filter is one match pattern or an array of them; anything
        // else matches every url.
        private fun urlQ(p: Any?, u: String): Boolean {
            if (p is String) return MatchPattern.matches(p, u)
            if (p is JSONArray) return (0 until p.length())
                .any { MatchPattern.matches(p.optString(it), u) }
            return true
        }

        @JavascriptInterface
        fun tabsCreate(o: String): String {
            val u = (try { JSONObject(o).optString("url") } catch (_: Throwable) { "" })
                .let { if (it.isBlank()) "about:blank" else if ("://" in it) it else "https://nxt-ext.invalid/${fixedExt?:""}/${it.trimStart(*charArrayOf())}" }
            main.post { host?.openTab(u) }
            return JSONObject().put("", -1).put("url", u).toString()
        }
        @JavascriptInterface
        fun tabsUpdate(tab: Int, o: String): String {
            val tid = tabIdOf(tab) ?: return "null"
            val o2 = try { JSONObject(o) } catch (_: Throwable) { JSONObject() }
            main.post {
                if (o2.optBoolean("reload")) host?.reload(tid)
                else o2.optString("url").takeIf { it.isNotBlank() }?.let {
                    host?.navigate(tid, it) }
            }
            return JSONObject().put("", num(tid)).toString()
        }

        /** Runs code or files in a tab the extension may access and replies
         *  with the result. */
        @JavascriptInterface
        fun exec(id: String, tab: Int, details: String, cid: String) {
            pending[cid] = sink
            val tid = tabIdOf(tab); val ext = ExtStore.get(id)
            if (!ok(id) || tid == null || ext == null) return replyTo(cid, "null")
            // Tor tabs are off-limits; incognito tabs only for extensions
            // allowed in incognito.
            val info = host?.tabs()?.find { it.id == tid } ?: return replyTo(cid, "null")
            if (info.tor || !ext.siteAllowed(info.url)) return replyTo(cid, "null")
            if (info.incognito && !ext.incognito) return replyTo(cid, "null")
            val d = try { JSONObject(details) } catch (_: Throwable) { JSONObject() }
            val expr = d.optBoolean("expr")
            val code = d.optString("code").takeUnless { it.isBlank() || it == "null" }
                ?: (d.optJSONArray("files")?.let { fa ->
                    (0 until fa.length()).mapNotNull { ExtStore.file(id, fa.optString(it))?.readText() }
                }?.joinToString(";\n")) ?: ""
            val bundle = ("(function(){ var A = __nxtExt.api(${JSONObject.quote(id)}, 'content', " +
                "${ExtStore.manifestJson(ext)}, ${ExtStore.messages(ext)}); " +
                "try { return (function(chrome, browser){\n" +
                (if (expr) "return (" + code + ");" else code + "\n;return null;") +
                "\n}).call(window, A, A); } catch (x) { console.error(x); return null; } })()")
            val shimmed = ExtShim.CORE + "\n" + bundle
            host?.evalInTab(tid, shimmed) { payload -> replyTo(cid, payload ?: "null") }
        }

        /** Inserts CSS, given inline or as files, into a tab. */
        @JavascriptInterface
        fun insertCss(id: String, tab: Int, details: String, cid: String) {
            pending[cid] = sink
            val tid = tabIdOf(tab); val ext = ExtStore.get(id)
            if (!ok(id) || tid == null || ext == null) return replyTo(cid, "null")
            val info = host?.tabs()?.find { it.id == tid } ?: return replyTo(cid, "null")
            if (info.tor || !ext.siteAllowed(info.url)) return replyTo(cid, "null")
            if (info.incognito && !ext.incognito) return replyTo(cid, "null")
            val d = try { JSONObject(details) } catch (_: Throwable) { JSONObject() }
            val css = d.optString("css").takeUnless { it.isBlank() || it == "null" }
                ?: (d.optJSONArray("files")?.let { fa ->
                    (0 until fa.length()).mapNotNull { ExtStore.file(id, fa.optString(it))?.readText() }
                }?.joinToString("\n")) ?: ""
            val shimmed = ExtShim.CORE +
                "" + JSONObject.quote(id) + ", " + JSONObject.quote(css) + ")"
            host?.evalInTab(tid, shimmed) { _ -> replyTo(cid, "null") }
        }

        /** Sets the badge text, at most four characters. */
        @JavascriptInterface
        fun badge(id: String, text: String) {
            if (!ok(id)) return
            ExtStore.setBadge(id, text.take(4))
        }
        /** Returns the badge text, or "" when none is set. */
        @JavascriptInterface
        fun getBadge(id: String): String = ExtStore.badges.value[id] ?: ""
        /** Notifications are shown as a toast. */
        @JavascriptInterface
        fun notify(id: String, title: String, msg: String) {
            if (!ok(id)) return
            main.post { host?.toast(listOf(title, msg)
                .filter { !it.isBlank() }.joinToString("").take(160)) }
        }

        /** Opens the extension's options page on the main thread. */
        @JavascriptInterface
        fun openOptions(id: String) {
            if (!ok(id)) return
            main.post { ExtRuntime.openOptions(id) }
        }

        @JavascriptInterface
        fun rulesets(id: String): String {
            return JSONArray(ExtStore.rulesets(id)).toString()
        }
    }

    // ── BACKGROUND + POPUP WEBVIEWS ─────────────────────────────────────────
    private val backgroundViews = HashMap<String, WebView>()

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    fun setupExtWebView(wv: WebView, id: String, kind: String) {
        wv.settings.javaScriptEnabled = true
        wv.settings.domStorageEnabled = true
        wv.addJavascriptInterface(Bridge("$kind:$id", null, id), BRIDGE)
        wv.webViewClient = object : WebViewClient() {
            // Every extension URL is served from the installed files.
            override fun shouldInterceptRequest(
                view: WebView?, r: WebResourceRequest?,
            ): WebResourceResponse? {
                return serve(r?.url?.toString() ?: return null, kind)
            }
            // Other links open in a browser tab; a popup closes.
            override fun shouldOverrideUrlLoading(
                view: WebView?, r: WebResourceRequest?,
            ): Boolean {
                val u = r?.url?.toString() ?: return false
                if (isExtUrl(u)) return false
                host?.openTab(u)
                if (kind=="popup") popup.value = null
                return true
            }
        }
        sinks["$kind:$id"] = { js: String ->
            main.post { try { wv.evaluateJavascript(js, null) } catch (_: Throwable) {} }
        }
    }
    fun releaseExtWebView(id: String, kind: String) {
        sinks.remove("$kind:$id")
    }

    private fun startBackground(ext: InstalledExt) {
        val ctx = app ?: return
        if (!ext.manifest.hasBackground) return
        if (backgroundViews.containsKey(ext.id)) return
        try {
            // A hidden WebView hosts the background page; it stays alive
            // as long as it is held here.
            val wv = WebView(ctx)
            setupExtWebView(wv, ext.id, "")
            backgroundViews[ext.id] = wv
            wv.loadUrl("https://nxt-ext.invalid/${ext.id}/${ext.manifest.backgroundPage?.trimStart(*charArrayOf())?:""}")
        } catch (_: Throwable) {}
    }
    fun stopBackground(id: String) = main.post {
        backgroundViews.remove(id)?.also { releaseExtWebView(id, "") }
            ?.let { try { it.destroy() } catch (_: Throwable) {} }
    }
    fun restartBackground(id: String) {
        stopBackground(id)
        main.post {
            ExtStore.get(id)?.takeIf { it.enabled }?.let { startBackground(it) }
        }
    }

    // ── POPUP / OPTIONS ─────────────────────────────────────────────────────
    val popup = MutableStateFlow<Pair<String, String>?>(null) // (extId, path)
    fun openPopup(id: String) {
        val e = ExtStore.get(id) ?: return
        val p = e.manifest.popup ?: e.manifest.optionsPage ?: return
        popup.value = id to p
    }
    fun openOptions(id: String) {
        val e = ExtStore.get(id) ?: return
        val p = e.manifest.optionsPage ?: e.manifest.popup ?: return
        popup.value = id to p
    }
}

/*
 * Builds the JavaScript that gives extension code a chrome/browser API on top of the synchronous
 * NxtExtBridge object. CORE installs one window.__nxtExt runtime per window and returns early when
 * evaluated again. Its api function builds a per-extension object whose asynchronous calls store a
 * handler under a fresh id in pend and pass that id to the bridge, which must later hand it back
 * through __nxtExt.reply. LOADER asks the bridge for a bundle at document_start, document_end and
 * document_idle in each frame. Output of wrap and pageShim calls __nxtExt.api, so CORE must
 * already have run in that window.
 */
package com.norletia.pro.extensions.store

import org.json.JSONObject

/**
 * The NxT `chrome` surface, written once, shared by both runtime kinds.
 *
 * The native bridge is `NxtExtBridge` (synchronous JSON-string calls);
 * [CORE] turns it into Promise-based APIs delegating to the in-page
 * `__nxtExt` runtime. Content scripts use [wrap]; extension pages
 * use [pageShim], which defines `window.chrome` directly.
 */
object ExtShim {

    // language=JavaScript
    val CORE = """
(function(){ if (window.__nxtExt) return; var B = window.NxtExtBridge; var pend = {}, seq = 0, L = {};
function lis(id){ return L[id] || (L[id] = { msg: [], chg: [] }); }
function call(fn, args, cb){ var cid = 'c' + Date.now().toString(36) + (seq++) + Math.random().toString(36).slice(2, 7); pend[cid] = cb; args.push(cid); B[fn].apply(B, args); }
function js(v){ return JSON.stringify(v === undefined ? null : v); }
function P(fn){ return function(){ var a = [].slice.call(arguments), cb = (typeof a[a.length - 1] == 'function') ? a.pop() : null;
  var p = new Promise(function(res, rej){ try { fn(a, res); } catch (e) { rej(e); } }); if (cb) { p.then(cb, function(e){ console.error(e); }); return; } return p; }; }
function ev(arr){ return { addListener: function(f){ arr.push(f); }, removeListener: function(f){ var i = arr.indexOf(f); if (i >= 0) arr.splice(i, 1); }, hasListener: function(f){ return arr.indexOf(f) >= 0; } }; }
function noop(){ return P(function(a, res){ res(); }); }
window.__nxtExt = {
  reply: function(cid, v){ var f = pend[cid]; delete pend[cid]; if (f) try { f(v); } catch (e) { console.error(e); } },
  dispatch: function(id, msg, sender, cid){ var ls = lis(id).msg.slice(), done = false, keep = false;
    function sr(v){ if (done) return; done = true; B.reply(cid, js(v)); }
    for (var i = 0; i < ls.length; i++) { try { var r = ls[i](msg, sender, sr); if (r === true) keep = true; else if (r && typeof r.then == 'function') { keep = true; r.then(sr, function(){ sr(null); }); } } catch (e) { console.error(e); } }
    if (!keep && !done) sr(undefined); },
  changed: function(id, ch, area){ lis(id).chg.forEach(function(f){ try { f(ch, area); } catch (e) {} }); },
  css: function(id, text){ var add = function(){ var s = document.createElement('style'); s.setAttribute('data-nxt-ext', id); s.textContent = text; (document.head || document.documentElement).appendChild(s); };
    if (document.documentElement) add(); else document.addEventListener('readystatechange', add, { once: true }); },
  api: function(id, kind, man, msgs){
    var l = lis(id), base = 'https://nxt-ext.invalid/' + id + '/';
    function st(area){ return {
      get: P(function(a, res){ res(JSON.parse(B.storageGet(id, area, js(a[0])))); }),
      set: P(function(a, res){ B.storageSet(id, area, js(a[0] || {})); res(); }),
      remove: P(function(a, res){ B.storageRemove(id, area, js([].concat(a[0]))); res(); }),
      clear: P(function(a, res){ B.storageClear(id, area); res(); }),
      getBytesInUse: P(function(a, res){ res(0); }) }; }
    function msg(k, subs){ var m = msgs[String(k).toLowerCase()]; if (!m) return ''; var s = m.message || ''; subs = [].concat(subs === undefined ? [] : subs);
      if (m.placeholders) s = s.replace(/\${'$'}([a-zA-Z0-9_@]+)\${'$'}/g, function(x, n){ var p = m.placeholders[n.toLowerCase()]; return p ? p.content || '' : x; });
      return s.replace(/\${'$'}(\d)/g, function(x, n){ return subs[n - 1] == null ? '' : String(subs[n - 1]); }).replace(/\${'$'}\${'$'}/g, '${'$'}'); }
    var exec = P(function(a, res){ var d = a[0] || {}, t = (d.target || {}).tabId;
      var det = { files: d.files || null, code: d.func ? '(' + d.func.toString() + ').apply(null,' + js(d.args || []) + ')' : null, expr: !!d.func, allFrames: false };
      call('exec', [id, t == null ? -1 : t, js(det)], function(v){ res([{ frameId: 0, result: v }]); }); });
    var css = P(function(a, res){ var d = a[0] || {}, t = (d.target || {}).tabId; call('insertCss', [id, t == null ? -1 : t, js({ css: d.css || null, files: d.files || null })], function(){ res(); }); });
    var mv2exec = P(function(a, res){ var t = typeof a[0] == 'number' ? a.shift() : -1, d = a[0] || {}; call('exec', [id, t, js({ files: d.file ? [d.file] : null, code: d.code || null })], function(v){ res([v]); }); });
    var mv2css = P(function(a, res){ var t = typeof a[0] == 'number' ? a.shift() : -1, d = a[0] || {}; call('insertCss', [id, t, js({ css: d.code || null, files: d.file ? [d.file] : null })], function(){ res(); }); });
    var action = { setBadgeText: P(function(a, res){ B.badge(id, String((a[0] || {}).text || '')); res(); }), getBadgeText: P(function(a, res){ res(B.getBadge(id)); }),
      setBadgeBackgroundColor: noop(), setTitle: noop(), setIcon: noop(), setPopup: noop(), enable: noop(), disable: noop(), onClicked: ev([]) };
    var tabs = {
      query: P(function(a, res){ res(JSON.parse(B.tabsQuery(js(a[0] || {})))); }),
      get: P(function(a, res){ res(JSON.parse(B.tabsQuery(js({ id: a[0] })))[0] || null); }),
      getCurrent: P(function(a, res){ res(kind == 'content' ? JSON.parse(B.tabsQuery(js({ self: true })))[0] : undefined); }),
      sendMessage: P(function(a, res){ call('tabSend', [id, a[0] | 0, js(a[1])], res); }),
      create: P(function(a, res){ res(JSON.parse(B.tabsCreate(js(a[0] || {})))); }),
      update: P(function(a, res){ var t = typeof a[0] == 'number' ? a.shift() : -1; res(JSON.parse(B.tabsUpdate(t, js(a[0] || {})))); }),
      reload: P(function(a, res){ B.tabsUpdate(typeof a[0] == 'number' ? a[0] : -1, js({ reload: true })); res(); }),
      executeScript: mv2exec, insertCSS: mv2css, onUpdated: ev([]), onActivated: ev([]), onRemoved: ev([]), onCreated: ev([]) };
    var stObj = { local: st('local'), sync: st('sync'), session: st('session'), managed: st('managed'), onChanged: ev(l.chg) };
    var api = {
      runtime: { id: id, getURL: function(p){ return base + String(p || '').replace(/^\//, ''); }, getManifest: function(){ return man; },
        sendMessage: P(function(a, res){ if (typeof a[0] == 'string' && a.length > 1 && a[0] != id) a.shift(); else if (a[0] === id && a.length > 1) a.shift(); call('send', [id, js(a[0])], res); }),
        onMessage: ev(l.msg), onInstalled: ev([]), onStartup: ev([]), onConnect: ev([]), lastError: undefined,
        openOptionsPage: P(function(a, res){ B.openOptions(id); res(); }), getPlatformInfo: P(function(a, res){ res({ os: 'android', arch: 'arm64' }); }),
        connect: function(){ throw new Error('NxT: runtime.connect (ports) is not supported — use runtime.sendMessage'); } },
      storage: stObj, tabs: tabs, scripting: { executeScript: exec, insertCSS: css, removeCSS: noop() },
      i18n: { getMessage: msg, getUILanguage: function(){ return navigator.language; }, getAcceptLanguages: P(function(a, res){ res([navigator.language]); }) },
      action: action, browserAction: action, pageAction: action,
      notifications: { create: P(function(a, res){ var o = typeof a[0] == 'string' ? a[1] : a[0]; B.notify(id, (o || {}).title || '', (o || {}).message || ''); res(typeof a[0] == 'string' ? a[0] : 'n' + Date.now()); }), clear: noop(), onClicked: ev([]) },
      extension: { getURL: function(p){ return base + String(p || '').replace(/^\//, ''); }, inIncognitoContext: false },
      declarativeNetRequest: { getEnabledRulesets: P(function(a, res){ res(JSON.parse(B.rulesets(id))); }) }
    };
    return api; }
}; })();
"""

    /** Runs the bundle matching each document phase once per frame, with a CSP fallback on the top frame. */
    // language=JavaScript
    val LOADER = """
(function(){ try { if (window.__nxtExtL) return; window.__nxtExtL = 1; var B = window.NxtExtBridge; if (!B) return; var top = (window.top === window);
function run(p){ try { var c = B.bundle(location.href, top, p); if (c) (0, eval)(c); } catch (e) { if (top) try { B.cspFallback(location.href, p); } catch (x) {} } }
run('document_start');
function rest(){ run('document_end'); setTimeout(function(){ run('document_idle'); }, 0); }
if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', rest, { once: true }); else rest();
} catch (e) {} })();
"""

    // JSON string literal, safe to embed in generated JS.
    fun q(s: String): String = JSONObject.quote(s)

    /** Wrap content-script files into one self-contained bundle. */
    fun wrap(
        extId: String,
        kind: String,
        manifestJson: String,
        msgsJson: String,
        css: List<String>,
        js: List<Pair<String, String>>,
    ): String = buildString {
        // The bundle looks up __nxtExt when it runs, so CORE has to be evaluated earlier in the
        // same window, or the bundle throws before any script starts. A is built for this
        // extension alone, and its message and storage-change listener lists are keyed by extId
        // inside CORE. The kind value matters there too: with kind 'content', A.tabs.getCurrent
        // resolves to the first tab from a self query, and with any other kind it resolves to
        // undefined.
        append("(function(){ var A = __nxtExt.api(")
        append(q(extId)).append(", ").append(q(kind)).append(", ")
        // Manifest and messages are spliced in raw, so both must already be valid JSON object
        // text. The manifest object is exactly what runtime.getManifest returns. i18n.getMessage
        // looks messages up by the lowercased key, so a message stored under a key with capitals,
        // such as AppName, is treated as missing even when asked for by that same spelling.
        append(manifestJson).append(", ").append(msgsJson).append(");\n")
        // Stylesheets are emitted in list order, each text passed through q, so it arrives as one
        // string literal whatever quotes, backslashes or newlines it contains.
        for (text in css) {
            append("").append(q(extId)).append(", ").append(q(text)).append(");\n")
        }
        // Scripts are emitted in list order, and each file gets its own try, so a throw while one
        // file runs is caught and logged with the extension id and that file's name instead of
        // escaping the bundle.
        for ((name, text) in js) {
            // The file text is inserted verbatim as a function body and is not escaped. The chrome
            // and browser parameters shadow any page globals of those names, so the script reaches
            // the extension API through them without window.chrome being set in the page.
            append("try { (function(chrome, browser){\n").append(text)
            // .call(window, A, A) makes this the window, as at the top level of a classic script.
            // It passes the same api object as both chrome and browser, so calls made through
            // either name share one set of listeners and storage areas.
            append("\n}).call(window, A, A); } catch (e) { console.error('[NxT ext ").append(extId)
            append("] ").append(name).append("")
        }
        append("")
    }

    /** The chrome surface for an extension page (defines window.chrome). */
    fun pageShim(extId: String, kind: String, manifestJson: String, msgsJson: String): String =
        CORE + """
(function(){ var A = __nxtExt.api(${q(extId)}, ${q(kind)}, $manifestJson, $msgsJson);
try { Object.defineProperty(window, 'chrome', { value: A, configurable: true, writable: true }); } catch (e) { window.chrome = A; }
window.browser = A; self.importScripts = function(){ for (var i = 0; i < arguments.length; i++) { var x = new XMLHttpRequest(); x.open('GET', arguments[i], false); x.send(); (0, eval)(x.responseText); } }; })();
"""
}

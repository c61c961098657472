/*
 * Builds the HTML page shown when a load through Tor fails. html chooses the headline by whether
 * the URL is an onion address. It adds a status line, a cause picked by explain from the Tor
 * status and error text, an optional retry countdown, and a Retry link back to the same URL.
 */
package com.norletia.pro.tor

object TorErrorPage {

    private fun esc(s: String): String =
        s.replace("&", "").replace("<", "").replace(">", "").replace("\"", "&quot;")

    /** Explain why routing failed (best-effort from the error description). */
    fun explain(reason: String, st: Tor.Status, onion: Boolean): String {
        // Branches are tried in order, so Tor's own state outranks the error text: a TIMED_OUT
        // error while progress is 60 still reports that Tor is connecting.
        return when {
            !st.running -> "Tor isn't running. It starts again with the Retry button."
            st.progress < 100 -> "Tor is still connecting (${st.progress}${st.summary})."
            !st.proxied -> st.error ?: "Tor is connected but the circuit check hasn't passed yet."
            // This branch must stay ahead of the plain TIMED_OUT branch, which would otherwise
            // catch onion timeouts too.
            reason.contains("TIMED_OUT", ignoreCase = true) && onion ->
                "The onion service didn't answer in time. Onion sites are often slow or offline; a new circuit is tried on retry."
            reason.contains("TIMED_OUT", ignoreCase = true) ->
                "The site didn't answer through Tor in time (slow exit relay)."
            // SOCKS errors count as an unreachable address only for onion URLs; for other URLs
            // they fall through, so one that also mentions PROXY is reported as refused.
            reason.contains("NAME_NOT_RESOLVED", ignoreCase = true) ||
                (reason.contains("SOCKS", ignoreCase = true) && onion) ->
                "The onion address couldn't be reached (offline, or a mistyped address)."
            reason.contains("CONNECTION_REFUSED", ignoreCase = true) ||
                reason.contains("PROXY", ignoreCase = true) ->
                "The Tor proxy refused the connection. Tor may be restarting."
            reason.contains("SSL", ignoreCase = true) || reason.contains("CERT", ignoreCase = true) ->
                "The secure connection failed (HTTPS-only is on in Tor tabs)."
            else -> "The page couldn't be loaded through Tor."
        }
    }

    fun html(
        url: String,
        reason: String,
        st: Tor.Status,
        retryInSec: Int?,   // null = no auto-retry to show
        attempt: Int,
        attempts: Int,
    ): String {
        val onion = Tor.isOnion(url)
        // ready is checked before running, so a ready Tor shows as connected whatever its
        // progress.
        val status = when {
            st.ready -> "Connected to Tor"
            st.running -> "Connecting · ${st.progress}%"
            else -> ""
        }
        val lower = if (st.ready) "" else ""
        // The script only counts the displayed number down to zero once a second; nothing on this
        // page navigates when the count ends.
        val autoLine = if (retryInSec != null)
            """<p class=a id=a>Retrying automatically in <b id=n>$retryInSec$attempt$attempts)…</p><script>var n=$retryInSec;setInterval(function(){if(n>0){n--;var e=document.getElementById('n');if(e)e.textContent=n}},1000)</script>"""
        else ""
        // A blank error description is shown as network error.
        return """<!doctype html><html><head><meta name=viewport content="width=device-width,initial-scale=1"><meta name=referrer content=no-referrer><title>Can't load via Tor</title>
<style>body{margin:0;font:15px/1.45 system-ui,sans-serif;background:#120f24;color:#ece9ff}.c{max-width:520px;margin:0 auto;padding:40px 22px}
.i{font-size:42px}h1{font-size:21px;margin:10px 0}.u{word-break:break-all;color:#b9b2e8;font-size:13px}.s{display:inline-block;margin:12px 0;padding:5px 12px;border-radius:14px;background:$lower;font-size:13px}
.r{display:block;margin:22px 0 8px;padding:13px;border-radius:12px;background:#7e22ce;color:#fff;text-align:center;text-decoration:none;font-weight:600}.e{color:#8f88bb;font-size:12px}.a{color:#c4b5fd}</style></head>
<body><div class=c><div class=i>🧅</div><h1>${if (onion) "This onion site didn't load" else "This page didn't load through Tor"}</h1>
<div class=u>${esc(url)}</div><div class=s id=st>$status</div><p>${esc(explain(reason, st, onion))}${autoLine}
<a class=r id=retry href="${esc(url)}">Retry</a><p class=e>Error: ${esc(reason.ifBlank { "network error" })}</p></div></body></html>"""
    }
}

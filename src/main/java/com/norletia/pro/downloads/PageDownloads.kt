package com.norletia.pro.downloads

import java.io.File
import java.io.IOException
import java.io.UnsupportedEncodingException

import org.json.JSONObject

/**
 * Direct-download helpers: decide whether to trust a server's Content-Disposition or fall back to the link's own
 * [download] name, and replay a remembered form POST (enctype + fields) so form-driven downloads can be fetched.
 */
object PageDownloads {

    /**
     * The Content-Disposition a DownloadListener should use: the server's real header when it carries a usable
     * filename, otherwise a synthesized "attachment; filename=..." built from the link's own `download` attribute, and
     * the server's value unchanged when the attribute doesn't help. Carries an RFC 5987 `filename*` so non-ASCII names
     * survive into the OS Save sheet. `downloadAttr` is the raw, page-controllable `download` attribute.
     */
    @Throws(UnsupportedEncodingException::class)
    fun effectiveDisposition(serverCd: String?, downloadAttr: String?): String? {
        if (!serverCd.isNullOrBlank() && DownloadPrompt.filenameFromDisposition(serverCd) != null) return serverCd   // server filename wins
        val attr = downloadAttr ?: return serverCd
        // Keeps only the last path segment under either separator, so "a/b\x.pdf" names the file
        // "x.pdf" and never a directory path.
        val a = attr.trim().substringAfterLast('/').substringAfterLast('\\')
        if (a.isBlank() || a == "." || a == "..") return serverCd
        // Controls, quotes and backslashes become "_" so the quoted filename stays a single token.
        // The name is capped at 180 characters.
        val ascii = a.replace(Regex("[\\u0000-\\u001f\"\\\\]"), "_").take(180)
        // URLEncoder writes spaces as "+", which RFC 5987 does not read as a space, so "my
        // file.pdf" becomes "my%20file.pdf". A literal "+" is already "%2B" and is unaffected.
        val utf8 = java.net.URLEncoder.encode(ascii, "UTF-8").replace("+", "%20")
        return "attachment; filename=\"$ascii\"; filename*=UTF-8''$utf8"
    }

    // --- form-POST replay (cached POST body -> fresh download) -------------------------------------

    private fun norm(u: String) = u.substringBefore('#')

    data class FormPost(val action: String, val enctype: String, val fields: List<Pair<String, String>>, val at: Long)

    /**
     * The remembered `download` attribute for a URL, or null: exact key first, then the last key equal ignoring the
     * fragment, then the last key of 2000+ characters that the URL starts with.
     */
    fun attrFor(attrs: Map<String, String>, url: String): String? {
        attrs[url]?.let { return it }
        // On several fragment-equal keys, the last in the map's iteration order wins.
        attrs.entries.lastOrNull { norm(it.key) == norm(url) }?.value?.let { return it }
        attrs.entries.lastOrNull { it.key.length >= 2000 && url.startsWith(it.key) }?.let { return it.value }
        return null
    }

    /** A POST is reusable only for the exact URL (fragment ignored), if seen within the last two minutes. */
    fun matchPost(post: FormPost?, url: String, now: Long): FormPost? =
        post?.takeIf { norm(it.action) == norm(url) && now - it.at in 0L..120_000L }

    /** Parse the JS form-capture payload `{action,enctype,fields:[[name,value],...]}`; null unless action starts with "http". */
    fun parsePost(json: String, now: Long): FormPost? = try {
        val o = JSONObject(json)
        val fa = o.optJSONArray("fields")
        // Entries that are not arrays are skipped. Missing name or value becomes "".
        val fields = buildList { if (fa != null) for (i in 0 until fa.length()) { val e = fa.optJSONArray(i); if (e != null) add(e.optString(0) to e.optString(1)) } }
        val action = o.optString("action")
        if (!action.startsWith("http")) null
        else FormPost(action, o.optString("enctype").ifBlank { "application/x-www-form-urlencoded" }, fields, now)
    } catch (_: Throwable) { null }

    /** Encode the fields for the captured enctype — multipart, text/plain, or urlencoded. */
    fun body(p: FormPost, boundary: String = "----NorletiaForm${java.lang.Long.toHexString(p.at)}"): Pair<String, ByteArray> {
        val et = p.enctype.lowercase()
        return when {
            et.startsWith("multipart/") -> {
                val sb = StringBuilder()
                for ((n, v) in p.fields) {
                    // Quotes in field names are written as %22 so the name header stays parseable.
                    sb.append("--").append(boundary).append("\r\n")
                      .append("Content-Disposition: form-data; name=\"").append(n.replace("\"", "%22")).append("\"\r\n\r\n")
                      .append(v).append("\r\n")
                }
                // The closing delimiter is always written. With no fields the body is just this
                // line.
                sb.append("--").append(boundary).append("--\r\n")
                "multipart/form-data; boundary=$boundary" to sb.toString().toByteArray(Charsets.UTF_8)
            }
            et.startsWith("text/plain") ->
                "text/plain;charset=UTF-8" to p.fields.joinToString("\r\n") { "${it.first}=${it.second}" }.toByteArray(Charsets.UTF_8)
            else ->
                "application/x-www-form-urlencoded" to p.fields.joinToString("&") {
                    "${java.net.URLEncoder.encode(it.first, "UTF-8")}=${java.net.URLEncoder.encode(it.second, "UTF-8")}"
                }.toByteArray(Charsets.UTF_8)
        }
    }

    data class Fetched(val file: File, val mime: String, val disposition: String?, val code: Int)

    /** POST [p] and write the response to [dest] on 2xx. Returns the fetched file plus the server's headers (the caller
     *  decides naming via [effectiveDisposition]); null when the request fails or the response is not 2xx. */
    @Throws(IOException::class)
    fun fetchPost(p: FormPost, referer: String?, userAgent: String?, dest: File): Fetched? {
        /**
         * Opened outside the try so the finally can disconnect. A malformed action throws out of
         * the function instead of returning null.
         */
        val conn = java.net.URL(p.action).openConnection() as java.net.HttpURLConnection
        return try {
            conn.instanceFollowRedirects = true; conn.connectTimeout = 20000; conn.readTimeout = 60000
            conn.requestMethod = "POST"; conn.doOutput = true
            RequestHeaders.apply(conn, RequestHeaders.build(p.action, referer, userAgent, media = false))
            val (ct, bytes) = body(p)
            // Set after the shared headers so this value overrides any Content-Type applied there.
            conn.setRequestProperty("Content-Type", ct)
            RequestHeaders.originOf(referer)?.let { conn.setRequestProperty("Origin", it) }
            conn.outputStream.use { it.write(bytes) }
            // Reading the status sends the request. The body must already be written.
            val code = conn.responseCode
            if (code !in 200..299) null else {
                conn.inputStream.use { ins -> dest.outputStream().use { out -> ins.copyTo(out) } }
                // Parameters are dropped, so "application/pdf; charset=x" gives "application/pdf".
                // A missing header gives "".
                Fetched(dest, conn.contentType?.substringBefore(';')?.trim() ?: "", conn.getHeaderField("Content-Disposition"), code)
            }
        } catch (_: Throwable) { null } finally { runCatching { conn.disconnect() } }
    }

    // --- print job naming ---

    /**
     * Job name for the spooled PDF: the page title, else the URL host (leading `www.` stripped), else "Norletia page".
     * Control characters and path/URI separators (`\ / : * ? " < > |` and C0 controls) are replaced with `_`, and the
     * result is hard-capped at 80 characters.
     */
    fun printJobName(title: String?, url: String?): String {
        // A blank title or an unparseable or host-less URL falls through to the next choice.
        val raw = title?.trim()?.takeIf { it.isNotBlank() }
            ?: (try { java.net.URI(url ?: "").host ?: "" } catch (_: Throwable) { "" })
                .removePrefix("www.")
                .takeIf { it.isNotBlank() }
            ?: "Norletia page"
        return raw.replace(Regex("[\\\\/:*?\"<>|\\u0000-\\u001f]"), "_").take(80)
    }
}
